// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.cred.priv;

import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;

/**
 * One door or one DevGroup of a DoorAccessPriv, with its schedule (null: unrestricted).
 */
public class DoorAccessPrivElement {
    private Door door;
    private DevGroup devGroup;
    private Sched sched;
    private Boolean invertSched;

    public Door getDoor() { return door; }
    public void setDoor(Door door) { this.door = door; }
    public DevGroup getDevGroup() { return devGroup; }
    public void setDevGroup(DevGroup devGroup) { this.devGroup = devGroup; }
    public Sched getSched() { return sched; }
    public void setSched(Sched sched) { this.sched = sched; }
    public Boolean getInvertSched() { return invertSched; }
    public void setInvertSched(Boolean invertSched) { this.invertSched = invertSched; }
}
