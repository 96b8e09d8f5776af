// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.evt;

import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

/**
 * The dev (or controller) an Evt refers to, copied at the time of the Evt.
 */
public class EvtDevRef {
    private Integer unid;
    private String name;
    private DevType devType;
    private DevPlatform devPlatform;
    private String externalId;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    @Override
    public String toString() {
        return "EvtDevRef(unid=" + unid + ", name=" + name + ", devType=" + devType
                + ", devPlatform=" + devPlatform + ", externalId=" + externalId + ")";
    }
}
