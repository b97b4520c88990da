package com.dalmeto.system.context;

/**
 * Gives the intent action of a page in the style of the friend it shows. The action of a page is
 * the full class name of the activity that declares it in its intent filter (category DEFAULT),
 * in the same way as the other action strings of the app ("com.dalmeto.personal.ui.AlarmBroadCastReceiver").
 */
public final class ActionFactory {

    /** A friend's show page. */
    private static final int PAGE_FRIEND_SHAPE = 64;

    /** Style 0: the cartoon show page. */
    private static final String ACTION_FRIEND_SHAPE = "com.dalmeto.ui.friend.FriendShapeActivity";

    /** Style 1: the business show page. */
    private static final String ACTION_FRIEND_BUSINESS_SHAPE =
            "com.dalmeto.ui.friend.FriendBusinessShapeActivity";

    private ActionFactory() {

    }

    /**
     * @param page page number (64: a friend's show)
     * @param style 0 cartoon, any other value business
     * @return the action, or null for an unknown page
     */
    public static String getAction(int page, int style) {
        switch (page) {
        case PAGE_FRIEND_SHAPE:
            return Global.STYLE_CARTOON == style ? ACTION_FRIEND_SHAPE : ACTION_FRIEND_BUSINESS_SHAPE;
        default:
            return null;
        }
    }
}
