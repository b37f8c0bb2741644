package unnamed;

import java.util.Vector;

/**
 * The party roster: every hero loaded so far, in the order added. Role.alive tells whether a role
 * is in the party.
 */
public final class ComponentManager {
    /**
     * A disabled role stays in the roster; alive only marks party membership.
     */
    public Vector roles = new Vector();

    // Loads /text/Hero/<id> and /text/Lv/<id> and appends the role; a hero that fails to load is
    // left out
    public final void addRole(int id) {
        // addRole does not check for an existing id, so calling it twice adds the hero twice.
        Role role = StageLoader.create().loadHero(id);
        if (role != null) {
            roles.addElement(role);
        }
    }

    /**
     * Returns null when no role has this id.
     */
    public final Role findRole(int id) {
        for (int i = 0; i < roles.size(); i++) {
            Role role = (Role) roles.elementAt(i);
            // The first role with the id wins.
            if (role.roleId == id) {
                return role;
            }
        }
        return null;
    }

    /**
     * An unknown id is ignored and nothing is loaded.
     */
    public final void enableRole(int id) {
        Role role = findRole(id);
        if (role != null) {
            role.alive = true;
        }
    }

    public final void disableRole(int id) {
        Role role = findRole(id);
        if (role != null) {
            role.alive = false;
        }
    }
}
