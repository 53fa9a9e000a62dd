/*
 * Gson target for one city entry in a province's sub list.
 */
package plugin.im.entity.entity.data;

/**
 * 地址数据：城市
 */
public class AddressJsonSub {
    private String name;

    public String getName() {
        return name;
    }
}
