/*
 * One callback that passes two Strings and an int to its implementer.
 */
package com.jason.atom2.myinterface;

public interface ShootModelLisener {

    void shootModelParmaterChange(String modelParmaterItem, String modelNmae, int mCurrentShootModel);
}
