package com.jason.atom2.filter.atom2;

/**
 * The global-adjustment contrast filter: com.jason.atom2.filter.ContrastFilter2D starting at
 * contrast 1 (unchanged).
 */
public class ContrastFilter2D extends com.jason.atom2.filter.ContrastFilter2D {

    public ContrastFilter2D() {
        super(1.0f);
    }
}
