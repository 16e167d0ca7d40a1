/*
 * Static helpers for Android toasts: text or string-resource messages with a short, long or
 * caller-chosen duration, a centred toast with an image and optional text built from
 * R.layout.toast_xml, and one reused toast for plain text. The public isShow switch silences the
 * makeText-based helpers, while showImageToast and show(Context, String) ignore it.
 */
package com.jason.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jason.common.R;

public class ToastUtils {

    /**
     * Global switch checked on every call; setting it to false silences the six makeText-based
     * helpers.
     */
    public static boolean isShow = true;
    // 上一次显示的Toast
    private static Toast toast;

    /**
     * Throwing blocks instantiation even through reflection, so the class is used only through its
     * static members.
     */
    private ToastUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 短时间显示Toast
     *
     * @param context 上下文
     * @param message 文字
     */
    public static void showShort(Context context, CharSequence message) {
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 短时间显示Toast
     *
     * @param context 上下文
     * @param message 字符串资源id
     */
    public static void showShort(Context context, int message) {
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间显示Toast
     *
     * @param context 上下文
     * @param message 文字
     */
    public static void showLong(Context context, CharSequence message) {
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 长时间显示Toast
     *
     * @param context 上下文
     * @param message 字符串资源id
     */
    public static void showLong(Context context, int message) {
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 自定义显示Toast时间
     *
     * @param context  上下文
     * @param message  文字
     * @param duration 持续时间
     */
    public static void show(Context context, CharSequence message, int duration) {
        if (isShow)
            Toast.makeText(context, message, duration).show();
    }

    /**
     * 自定义显示Toast时间
     *
     * @param context  上下文
     * @param message  字符串资源id
     * @param duration 持续时间
     */
    public static void show(Context context, int message, int duration) {
        if (isShow)
            Toast.makeText(context, message, duration).show();
    }

    /**
     * 显示带图片的Toast
     *
     * @param context 上下文
     * @param id      图片id
     * @param string  文字
     */
    public static void showImageToast(Context context, int id, String string) {
        // The text view is hidden for null or empty text so that the toast shows the image alone.
        View view = View.inflate(context, R.layout.toast_xml, null);
        TextView tv = (TextView) view.findViewById(R.id.text);
        ImageView ivFront = (ImageView) view.findViewById(R.id.iv);
        if (TextUtils.isEmpty(string)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }
        ivFront.setImageResource(id);
        tv.setText(string);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * 复用同一个Toast显示文字
     */
    public static void show(Context context, String string) {
        // A null context, or null or empty text, shows nothing. The toast is created once with the
        // application context and afterwards only has its text replaced, so all calls share one
        // instance instead of creating a new toast each time.
        if (context == null)
            return;
        if (string == null || "".equals(string)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), string, Toast.LENGTH_SHORT);
        } else {
            toast.setText(string);
        }
        toast.show();
    }

}
