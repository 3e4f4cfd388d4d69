/*
 * Exposes drawable resource IDs as static fields; EditProfileFragment falls back to defaultAvatar
 * when big.png is missing.
 */
package app.resources;

// Drawable resource identifiers (res/drawable); avatarIcon1 to avatarIcon7 are the icons of the
// sign-in types 1 to 7.
public abstract class ResourceDrawables {
    public static int defaultAvatar = app.R.drawable.default_avatar;
    public static int avatarIcon1 = app.R.drawable.avatar_icon_1;
    public static int avatarIcon2 = app.R.drawable.avatar_icon_2;
    public static int avatarIcon3 = app.R.drawable.avatar_icon_3;
    public static int avatarIcon4 = app.R.drawable.avatar_icon_4;
    public static int avatarIcon5 = app.R.drawable.avatar_icon_5;
    public static int avatarIcon6 = app.R.drawable.avatar_icon_6;
    public static int avatarIcon7 = app.R.drawable.avatar_icon_7;
}
