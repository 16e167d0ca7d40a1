/*
 * Integer result codes for update checks; checkVersion itself reports only YES and TIMEOUT.
 */
package com.jason.common.utils;

public interface UpdateStatus {
   int ERROR = -1;
   int NO = 1;
   int YES = 2;
   int TIMEOUT = 3;
   int NOWIFI = 4;
   int CANCLE = 5;
}
