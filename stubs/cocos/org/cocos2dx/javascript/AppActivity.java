/*
 * Stand-in for a Cocos Creator game's activity, the GAME_ENTRY the SDK falls back to in a Cocos
 * host.
 */
package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
}
