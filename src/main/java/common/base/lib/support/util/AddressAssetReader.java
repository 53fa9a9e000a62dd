/*
 * Returns the whole address.json asset as one string, because with the start-of-input delimiter
 * the Scanner's single token is the entire stream. A missing asset throws unchecked.
 */
package common.base.lib.support.util;

import android.content.Context;

import java.io.IOException;
import java.util.Scanner;

/**
 * 读取 assets 中的地址数据（省份、城市的 JSON 列表）
 */
public class AddressAssetReader {

    public static String read(Context context) {
        try {
            return new Scanner(context.getAssets().open("address.json"), "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
