/*
 * Persisted beauty settings: a list of face-shaping slider values, a list of filter values, and
 * the selected face, track and filter positions plus a comparison flag. Each Beauty entry tracks
 * current, default, min and max progress. The constructor and every list accessor fill missing
 * lists through initList, so getFaceBeautyList and getFilterList never return null.
 * isDefaultFaceBeauty checks whether each face entry's current value equals its default, and
 * reSetFaceBeauty sets current back to default.
 */
package com.jason.common.model.atom2;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 镜头滤镜美型值对象
 */
@Table("Atom2BeautyParameter")
public class Atom2BeautyParam extends BaseModel {

    public Atom2BeautyParam() {
        initList();
    }

    /**
     * Each list is built only when null, so a list that is already present is kept as it is.
     */
    private void initList() {
        if (faceBeautyList == null) {
            faceBeautyList = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                Beauty beauty = new Beauty();
                // Builds 10 face entries: indices 8 and 9 start at 0, the other eight at 30, with
                // current equal to default so the fresh list counts as default.
                if (i == 8 || i == 9) {
                    beauty.setDefaultProgress(0);
                    beauty.setCurrentProgress(0);
                } else {
                    beauty.setDefaultProgress(30);
                    beauty.setCurrentProgress(30);
                }
                faceBeautyList.add(beauty);
            }
        }
        if (filterList == null) {
            filterList = new ArrayList<>();
            // 52 filter entries keep the Beauty field defaults of 100 for both current and
            // default.
            for (int i = 0; i < 52; i++) {
                Beauty beauty = new Beauty();
                filterList.add(beauty);
            }
        }
    }

    public ArrayList<Beauty> getFaceBeautyList() {
        if (faceBeautyList == null)
            initList();
        return faceBeautyList;
    }

    public ArrayList<Beauty> getFilterList() {
        if (filterList == null)
            initList();
        return filterList;
    }

    /**
     * 美型是否是默认值
     */
    public boolean isDefaultFaceBeauty() {
        if (faceBeautyList == null)
            initList();
        // Returns false at the first entry whose current value differs from its default; an empty
        // list counts as default.
        for (Beauty beauty : faceBeautyList) {
            if (beauty.getDefaultProgress() != beauty.getCurrentProgress())
                return false;
        }
        return true;
    }

    /**
     * 重置美型数据
     */
    public void reSetFaceBeauty() {
        // Every reset also moves the selection back to the first face category.
        faceBeautyPosition = 0;
        // A missing or empty list is rebuilt with 8 entries: indices 6 and 7 start at 0 and the
        // others at 30.
        if (faceBeautyList == null || faceBeautyList.size() == 0) {
            faceBeautyList = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Beauty beauty = new Beauty();
                if (i == 6 || i == 7) {
                    beauty.setDefaultProgress(0);
                    beauty.setCurrentProgress(0);
                } else {
                    beauty.setDefaultProgress(30);
                    beauty.setCurrentProgress(30);
                }
                faceBeautyList.add(beauty);
            }
        } else {
            // Existing entries keep their default and have current set back to it.
            for (int i = 0; i < faceBeautyList.size(); i++) {
                Beauty beauty = this.faceBeautyList.get(i);
                beauty.setCurrentProgress(beauty.getDefaultProgress());
            }
        }
    }

    /**
     * 美型值
     */
    private ArrayList<Beauty> faceBeautyList;
    /**
     * 滤镜值
     */
    private ArrayList<Beauty> filterList;
    /**
     * 记录当前选中的美型类别
     */
    public int faceBeautyPosition = 0;
    /**
     * 记录当前选中的追踪类别
     */
    public int trackPosition = 0;
    /**
     * 记录当前选中的滤镜类别
     */
    public int filterPosition = 0;

    /**
     * 美型或滤镜是否是对比画面
     */
    public boolean isComparisonBeauty;

    /**
     * Non-static inner class, so each Beauty holds a reference to its enclosing Atom2BeautyParam;
     * serializing a Beauty also serializes that parent, which is Serializable through BaseModel.
     * Setters store values as given, and nothing keeps current within min and max.
     */
    public class Beauty implements Serializable {
        /**
         * Field defaults are 100 for current and default on a 0–100 range; initList overrides
         * current and default for face entries only.
         */
        private int currentProgress = 100;
        private int maxProgress = 100;
        private int minProgress = 0;
        private int defaultProgress = 100;

        public int getCurrentProgress() {
            return currentProgress;
        }
        public int getDefaultProgress() {
            return defaultProgress;
        }
        public int getMaxProgress() {
            return maxProgress;
        }
        public int getMinProgress() {
            return minProgress;
        }

        public void setCurrentProgress(int currentProgress) {
            this.currentProgress = currentProgress;
        }
        public void setDefaultProgress(int defaultProgress) {
            this.defaultProgress = defaultProgress;
        }
        public void setMaxProgress(int maxProgress) {
            this.maxProgress = maxProgress;
        }

        public void setMinProgress(int minProgress) {
            this.minProgress = minProgress;
        }
    }

    @Override
    public String toString() {
        return "BeautyParameter{" +
                "faceBeautyPosition=" + faceBeautyPosition +
                ", trackPosition=" + trackPosition +
                ", filterPosition=" + filterPosition +
                '}';
    }
}
