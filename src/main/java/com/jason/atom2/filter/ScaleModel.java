package com.jason.atom2.filter;

/**
 * Scale or translation of a filter along x, y and z, kept by FilterConfig. Nothing reads its
 * values yet.
 */
public class ScaleModel {
}
