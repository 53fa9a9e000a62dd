/*
 * Reply for real-name data; RealInfo holds the fields the pages show and edit.
 */
package plugin.im.entity.entity.data.struct;

import com.google.gson.annotations.SerializedName;

/**
 * 实名信息
 */
public class RealResult extends BaseResult {

    public static class RealInfo {
        /**
         * Maps the JSON key real_name to this field. Age is kept as a string, just as it is sent.
         */
        @SerializedName("real_name")
        private String realName;
        private String age;
        private String pic;

        public String getRealName() {
            return realName;
        }

        public String getAge() {
            return age;
        }

        public String getPic() {
            return pic;
        }
    }
}
