package com.mellador.common.utils;

/**
 * How far start-up has come; WonderSdkLauncher records it through ActivityHelper.setCurStage.
 */
public enum InitStage {
    SDK_INITED,
    GAME_STARTED,
    GAME_EXITED,
    GAME_RELAUNCHED
}
