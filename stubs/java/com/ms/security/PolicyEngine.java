// Stand-in for the Microsoft VM's security policy engine: outside that VM no permission needs asserting.
package com.ms.security;

public class PolicyEngine {

    public static void assertPermission(PermissionID permission) {
    }
}
