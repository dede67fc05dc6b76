// Stand-in for the Microsoft VM's permission names.
package com.ms.security;

public class PermissionID {

    public static final PermissionID FILEIO = new PermissionID();
    public static final PermissionID NETIO = new PermissionID();
}
