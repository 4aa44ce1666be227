/*
 * Stand-in for the permission callback of the com.lafonapps.common library, which no registry
 * serves.
 */
package com.lafonapps.common.interfaces;

public interface PermissonCheckResultListener {
    void checkResult(boolean ispermission, int requestCode);
}
