/*
 * Events the pages post on the EventBus once a save has gone through.
 */
package plugin.im.entity.entity.data;

/**
 * 页面发出的事件：资料已修改，认证信息已提交
 */
public enum FragEvents {
    Action_Data, Action_Info
}
