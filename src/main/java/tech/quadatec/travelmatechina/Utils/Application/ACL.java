/*
 * Decides whether the current user may view documents, from the stored permission record for
 * "documents" and "view".
 */
package tech.quadatec.travelmatechina.Utils.Application;

import tech.quadatec.travelmatechina.Models.Permission;
import tech.quadatec.travelmatechina.Repositories.PermissionRepository;

public class ACL {

    public static Boolean canViewDocuments() {
        PermissionRepository permissionRepository = new PermissionRepository();
        Permission permission = permissionRepository.getPermission("documents", "view");

        if (permission != null) {
            // Only a value of exactly 1 grants access; a missing record denies it.
            return permission.getValue() == 1;
        }
        return false;
    }

}
