/*
 * Declares the event id strings and, in a static block, fills eventIdMap with one Chinese
 * description per id, so a reporter can look up the text that goes beside an id. There are
 * nineteen constants and nineteen map entries, one for each constant. The map is a public HashMap
 * that is filled once, when the class initialises.
 */
package com.mellador.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Event ids reported to Umeng and to the stat SDK, and their descriptions (id → 描述) that the
 * stat SDK needs beside each id.
 */
public class EventIds {
    public static final String SDK_INSTALL = "sdk_install";
    public static final String UMENG_INIT = "umeng_init";
    public static final String CONFIG_SWITCH = "config_switch";
    public static final String CONFIG_STATE = "config_state";
    public static final String PRIVACY_DIALOG_SHOW = "privacy_dialog_show";
    public static final String PRIVACY_DIALOG_ACTION = "privacy_dialog_action";
    public static final String PERMISSION_EVENT = "permission_event";
    public static final String ENTER_GAME = "enter_game";
    public static final String FIRST_TIPS_SHOW = "first_tips_show";
    public static final String FIRST_TIPS_CONFIRM = "first_tips_confirm";
    public static final String TIPS_SHOW = "tips_show";
    public static final String TIPS_CONFIRM = "tips_confirm";
    public static final String AUTH_SHOW = "auth_show";
    public static final String AUTH_SUBMIT = "auth_submit";
    public static final String AUTH_SUCCESS = "auth_success";
    public static final String AUTH_FAIL = "auth_fail";
    public static final String AUTH_CANCEL = "auth_cancel";
    public static final String LIMIT_SHOW = "limit_show";
    public static final String LIMIT_EXIT = "limit_exit";

    /**
     * Keyed by the constants above. A lookup for an id with no put below returns null, so a new
     * constant needs its own entry in the static block.
     */
    public static final Map<String, String> eventIdMap = new HashMap<>();

    static {
        // Each put pairs a constant with its description. Putting the same id twice would keep
        // only the later text.
        eventIdMap.put(SDK_INSTALL, "首次安装");
        eventIdMap.put(UMENG_INIT, "友盟初始化");
        eventIdMap.put(CONFIG_SWITCH, "获取下发配置-是否打开隐私协议/实名认证");
        // The description lists the three parts of the config state, separated by colons.
        eventIdMap.put(CONFIG_STATE, "下发配置状态-实名认证:正式接口:跳过按钮");
        eventIdMap.put(PRIVACY_DIALOG_SHOW, "隐私弹窗显示");
        eventIdMap.put(PRIVACY_DIALOG_ACTION, "隐私弹窗操作");
        eventIdMap.put(PERMISSION_EVENT, "权限申请结果");
        eventIdMap.put(ENTER_GAME, "用户进入游戏");
        eventIdMap.put(FIRST_TIPS_SHOW, "首次进入提示显示");
        eventIdMap.put(FIRST_TIPS_CONFIRM, "首次进入提示确定");
        eventIdMap.put(TIPS_SHOW, "防沉迷提示显示");
        eventIdMap.put(TIPS_CONFIRM, "防沉迷提示确定");
        eventIdMap.put(AUTH_SHOW, "实名认证弹窗显示");
        eventIdMap.put(AUTH_SUBMIT, "实名认证提交");
        eventIdMap.put(AUTH_SUCCESS, "实名认证成功");
        eventIdMap.put(AUTH_FAIL, "实名认证失败");
        eventIdMap.put(AUTH_CANCEL, "实名认证取消");
        eventIdMap.put(LIMIT_SHOW, "防沉迷限制弹窗显示");
        eventIdMap.put(LIMIT_EXIT, "防沉迷限制退出游戏");
    }
}
