/*
 * Reply status shared by API results; any code other than 200, including an absent one left at 0,
 * counts as a failure.
 */
package plugin.im.entity.entity.data.struct;

/**
 * 接口返回：code 200 为成功，否则 err 说明原因
 */
public class BaseResult {
    private int code;
    private String err;

    public boolean isRequestOk() {
        return code == 200;
    }

    public String getErr() {
        return err;
    }
}
