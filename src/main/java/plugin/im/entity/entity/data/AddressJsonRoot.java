/*
 * Gson target for one province entry: its name and its cities under sub.
 */
package plugin.im.entity.entity.data;

import java.util.List;

/**
 * 地址数据：省份及其城市
 */
public class AddressJsonRoot {
    private String name;
    private List<AddressJsonSub> sub;

    public String getName() {
        return name;
    }

    public List<AddressJsonSub> getSub() {
        return sub;
    }
}
