/*
 * Keeps one shared account whose Atom2UserInfo is loaded from the LiteOrm database reached through
 * DataBaseCommon. Building the account runs queryAccount, which takes the first stored user row,
 * or creates and saves a new user when none exists; initCameraParameters is then called on that
 * user. createAccount stores the Context handed to new users and replaces the shared instance,
 * while getInstance reuses it. If getInstance runs before any createAccount call, the account is
 * built with a null Context. updataAccount writes userInfo back by insert or by update.
 */
package com.jason.common.model.atom2;

import android.content.Context;
import android.util.Log;

import com.jason.common.database.DataBaseCommon;

import java.util.ArrayList;

public class Atom2Account{

    private final static String TAG = "Atom2cameraAccountlog";
    public Atom2UserInfo userInfo = null;

    private static Atom2Account account = null;
    private static Context context = null;

    private Atom2Account(){
        initAccount();
    }
    public static Atom2Account getInstance() {
        if (account == null) {
            account = new Atom2Account();
        }
        return account;
    }
    public static Atom2Account createAccount(Context mcontext) {
        Log.i(TAG, "createAccount"+mcontext);
        context = mcontext;
        account = new Atom2Account();
        return account;
    }



    public void initAccount(){
        queryAccount();
        if (userInfo != null) {
            userInfo.initCameraParameters();
        }
    }


    /**
     * 查询账号信息
     */
    public void queryAccount(){
        // Without a database, the account falls back to an in-memory user that is never saved;
        // initAccount still initializes its camera parameters.
        if (DataBaseCommon.getInstance().getmLiteOrm() == null){
            Log.e(TAG, "queryAccount: Common.getInstance().getmLiteOrm() == null ");
                if (userInfo == null) {
                    userInfo = Atom2UserInfo.create();
                    userInfo.setContext(context);
                }
            return;
        }
        ArrayList<Atom2UserInfo> accountArr = DataBaseCommon.getInstance().getmLiteOrm().query(Atom2UserInfo.class);
        if (accountArr != null && accountArr.size()>0){
            // Only the first row is used; any further rows are ignored.
            userInfo = accountArr.get(0);
            Log.e(TAG, "queryAccount: userInfo ="+userInfo );

        }else{
            Log.e(TAG, "Account Null");
            createNewUser();
        }
    }

    /**
     * 更新账号信息
     */
    public void updataAccount(boolean state){
        try {
            if (DataBaseCommon.getInstance().getmLiteOrm() == null)
                return;
            // true inserts a new row with save, false updates the existing row; exceptions are
            // printed and swallowed.
            if (state) {
                DataBaseCommon.getInstance().getmLiteOrm().save(userInfo);
            } else {
                DataBaseCommon.getInstance().getmLiteOrm().update(userInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建新账号
     */
    private void createNewUser(){
        userInfo = Atom2UserInfo.create();
        userInfo.setContext(context);
        // Saved at once so the next queryAccount finds this row instead of creating another user.
        updataAccount(true);
    }



}
