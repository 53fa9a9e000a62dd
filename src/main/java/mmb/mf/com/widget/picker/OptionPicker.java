/*
 * Shows one option list, chosen by type, in a single-column picker. It remembers that type so the
 * selection callback can turn a position back into its string with getItem.
 */
package mmb.mf.com.widget.picker;

import com.bigkoo.pickerview.OptionsPickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 功能：单列选项选择器。类型：0 年龄，2 职业，3 收入，4 身高（cm，不带单位）
 */
public class OptionPicker {

    /**
     * The lists are indexed by type, so their order must match the type numbers. The number lists
     * run from 18 to 60 and from 140 to 210, both ends included.
     */
    private static final List<List<String>> LISTS = Arrays.asList(
            numbers(18, 60), null,
            Arrays.asList("学生", "职员", "教师", "医生", "工程师", "设计师", "自由职业", "其他"),
            Arrays.asList("3000以下", "3000-5000", "5000-8000", "8000-12000", "12000-20000", "20000以上"),
            numbers(140, 210));

    private final OptionsPickerView picker;
    private int type;

    public OptionPicker(OptionsPickerView.Builder builder) {
        picker = builder.build();
    }

    /** 显示 type 的列表，选中 current（在列表中时） **/
    public void show(int type, String current) {
        this.type = type;
        // A current value that is not in the list gives index -1, which is clamped to the first
        // item. For example, height "170" selects position 30.
        picker.setSelectOptions(Math.max(0, LISTS.get(type).indexOf(current)));
        picker.setPicker(LISTS.get(type));
        picker.show();
    }

    public int getType() {
        return type;
    }

    public String getItem(int position) {
        return LISTS.get(type).get(position);
    }

    public boolean isShowing() {
        return picker.isShowing();
    }

    public void dismiss() {
        picker.dismiss();
    }

    private static List<String> numbers(int from, int to) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add("" + i);
        return list;
    }
}
