/*
 * Maps filter types, and positions in a list of types, to GPU image filter objects. It also lets
 * callers scale a lookup filter's intensity by a percentage. getFilterByIndex clamps a position
 * into atom2Types and passes the chosen type to getFilterByType, whose switch builds a new filter:
 * a plain filter, a 2D filter, or a lookup filter made from the app context, a float and a
 * drawable resource. getIndexByType searches the separate types array, so its result is a position
 * in types, not in atom2Types. FilterAdjuster wraps a built filter and, only for lookup filters,
 * maps 0–100 onto intensity.
 */
package com.jason.atom2.filter.makeup;

import com.jason.atom2.R;
import com.jason.atom2.utils.FilterType;
import com.jason.common.SnoppaApp;

/**
 * Both arrays are public, static and non-final, so writing to an element changes the result of
 * every later lookup that reads it.
 */
public class AtomFilterTools {

    /**
     * getIndexByType searches these positions, and the trailing comments give each element's
     * index. BEAUTY, LIGHT_PAINTING, BEAUTY2D, MAGICBEAUTY, MAGICBEAUTY2D, GRAY and EDGEDETECTION
     * have no case in getFilterByType, so building any of them there yields null.
     */
    public static FilterType[] types = {
            FilterType.NONE                // 0
            , FilterType.BEAUTY            // 1
            , FilterType.NONE2D            // 2
            , FilterType.LIGHT_PAINTING    // 3
            , FilterType.BEAUTY2D          // 4
            , FilterType.MAGICBEAUTY       // 5
            , FilterType.MAGICBEAUTY2D     // 6
            , FilterType.GRAY              // 7
            , FilterType.EDGEDETECTION     // 8

    };
    /**
     * getFilterByIndex reads from this list of 52 entries (indices 0 to 51). Every entry has a
     * case in getFilterByType, so any index resolves to a non-null filter.
     */
    public static FilterType[] atom2Types = {
             FilterType.NONE2D       // index 0 and 1 both map to NONE2D
            , FilterType.NONE2D
            , FilterType.ZIRAN        // 自然
            , FilterType.BAIZE        // 白泽
            , FilterType.MUSI         // 慕斯
            , FilterType.CHULIAN      // 初恋
            , FilterType.RIXI         // 日系

            , FilterType.XIANNEN        // 鲜嫩
            , FilterType.NAICAI         // 奶蔡
            , FilterType.SHUGUANG       // 舒光
            , FilterType.GAOBAI         // 高白
            , FilterType.CHUXIN         // 初心
            , FilterType.SUJING         // 素净
            , FilterType.QINGCHUN       // 青春
            , FilterType.FEIFAN         // 非凡
            , FilterType.DONGREN        // 动人
            , FilterType.HUOPO          // 活泼

            , FilterType.QIWEI          // 气味
            , FilterType.BAIXUE         // 白雪
            , FilterType.QUQI           // 曲奇
            , FilterType.HAITANG        // 海棠
            , FilterType.ZHONGXIA       // 仲夏
            , FilterType.HUPO

            , FilterType.CHENGSHI       // 城市
            , FilterType.CHUNJING       // 纯净
            , FilterType.PEILAN         // 佩兰
            , FilterType.CHUNZHEN       // 纯真
            , FilterType.QINGXIN        // 清新
            , FilterType.WEILAN

            , FilterType.LUOMIOU        // 罗米欧
            , FilterType.KEKOU          // 可口
            , FilterType.MEIWEI         // 美味
            , FilterType.MITAOFEN       // 蜜桃粉
            , FilterType.XIYOU
            , FilterType.MOKA           // 摩卡

            , FilterType.QINGLIANG      // 清凉
            , FilterType.ZHISHI         // 知识
            , FilterType.SUANNAI        // 酸奶
            , FilterType.JIAOTANG       // 焦糖
            , FilterType.RIZA           // 日杂

            , FilterType.NINAHUA        // 泥纳花
            , FilterType.FANSECHA
            , FilterType.DAOYU          // 道语
            , FilterType.WUTUOBANG      // 乌托帮
            , FilterType.SHANKUJU       // 闪酷橘
            , FilterType.DUJIAOSHOU     // 独角兽

            , FilterType.PAILIDE       // 拍立得
            , FilterType.CHAHUI        // 茶绘
            , FilterType.DANSE
            , FilterType.HONGSE        // 红色
            , FilterType.GUOWANG       // 国王
            , FilterType.SHENHEI       // 深黑
};

    /**
     * Returns a new filter on each call, or null when the type has no case. A null argument throws
     * NullPointerException, because a switch on an enum dereferences it.
     */
    public static AtomGPUImageFilter getFilterByType(FilterType type) {
        // With no default branch, this stays null for constants the switch does not list, such as
        // BEAUTY or GRAY.
        AtomGPUImageFilter filter = null;
        switch (type) {
            // NONE gives the base AtomGPUImageFilter and NONE2D gives AtomGPUImageFilter2D.
            // Neither is a lookup filter, so FilterAdjuster cannot adjust them.
            case NONE:
                filter = new AtomGPUImageFilter();
                break;
            case NONE2D:
                filter = new AtomGPUImageFilter2D();
                break;

            // Each case from here on builds an AtomIFImageLookupFilter and differs only in its
            // float and drawable arguments. A new type needs a case here and, to be reachable by
            // index, an entry in atom2Types.
            case ZIRAN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.38f, R.drawable.ziranfilter);
                break;
            case BAIZE:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1f, R.drawable.baizefilter);
                break;
            case MUSI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1f, R.drawable.musifilter);
                break;
            case CHULIAN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1f, R.drawable.chulianfilter);
                break;
            case RIXI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.75f, R.drawable.rixifilter);
                break;

            case XIANNEN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.xiannenfilter);
                break;
            case NAICAI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut142);
                break;
            case SHUGUANG:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut123);
                break;
            case GAOBAI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut_138);
                break;
            case CHUXIN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut137);
                break;

            case SUJING:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.7f, R.drawable.lut_152);
                break;
            case QINGCHUN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.75f, R.drawable.fresh_5);
                break;
            case FEIFAN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.75f, R.drawable.uncommon);
                break;
            case DONGREN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.7f, R.drawable.vivid_4);
                break;
            case HUOPO:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.7f, R.drawable.hts3);
                break;

            case QIWEI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.rose);
                break;
            case BAIXUE:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.snow);
                break;
            case QUQI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.beach_15);
                break;
            case HAITANG:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.7f, R.drawable.lut_146);
                break;
            case ZHONGXIA:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut_149);
                break;
            case HUPO:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut_147);
                break;

            case CHENGSHI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut_148);
                break;
            case CHUNJING:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.pure);
                break;
            case PEILAN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut125);
                break;
            case CHUNZHEN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.sincere);
                break;
            case QINGXIN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut102);
                break;
            case WEILAN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.7f, R.drawable.lut110);
                break;

            case LUOMIOU:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.65f, R.drawable.romeo);
                break;
            case KEKOU:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut100);
                break;
            case MEIWEI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut120);
                break;
            case MITAOFEN:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.85f, R.drawable.lut_130);
                break;
            case XIYOU:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut_143);
                break;

            case MOKA:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut_144);
                break;
            case QINGLIANG:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.65f, R.drawable.lut_145);
                break;
            case ZHISHI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.7f, R.drawable.lut129);
                break;
            case SUANNAI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1.0f, R.drawable.lut_140);
                break;
            case JIAOTANG:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.85f, R.drawable.lut139);
                break;

            case RIZA:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.75f, R.drawable.lut_125);
                break;
            case NINAHUA:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.7f, R.drawable.years);
                break;
            case FANSECHA:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1.0f, R.drawable.lut_112);
                break;
            case DAOYU:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut_151);
                break;
            case WUTUOBANG:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut_153);
                break;
            case SHANKUJU:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.8f, R.drawable.lut_154);
                break;
            case DUJIAOSHOU:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut_155);
                break;

            case PAILIDE:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.9f, R.drawable.lut_113);
                break;
            case CHAHUI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1.0f, R.drawable.lut_124);
                break;
            case DANSE:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1.0f, R.drawable.lut_114);
                break;
            case HONGSE:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1.0f, R.drawable.lut_115);
                break;
            case GUOWANG:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1.0f, R.drawable.beyond);
                break;
            case SHENHEI:
                filter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 1.0f, R.drawable.lut111);
                break;

        }
        // Null is returned as is for unlisted types, and callers such as canAdjust rely on
        // instanceof to handle it.
        return filter;
    }

    /**
     * Out-of-range indices are clamped instead of throwing. For example, 60 becomes 51 (SHENHEI)
     * and -5 becomes 0 (NONE2D), while indices 0 and 1 both give NONE2D.
     */
    public static AtomGPUImageFilter getFilterByIndex(int index) {
        // The upper clamp runs first. The lower clamp is done inside the subscript on the next
        // statement.
        if (index > atom2Types.length - 1) {
            index = atom2Types.length - 1;
        }
        return getFilterByType(atom2Types[index < 0 ? 0 : index]);
    }

    /**
     * Does a linear search by enum identity and returns the first match, or -1 when the type is
     * absent. For example, ZIRAN returns -1 because it appears only in atom2Types.
     */
    public static int getIndexByType(FilterType type) {
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a whole filter only to test its class. The result is true just for types that map to
     * a lookup filter. NONE, NONE2D and types with no case give false, and a null type throws from
     * the switch.
     */
    public static boolean canAdjust(FilterType filterType) {
        FilterAdjuster adjuster = new FilterAdjuster(getFilterByType(filterType));
        return adjuster.canAdjust();
    }

    public static class FilterAdjuster {

        /**
         * Null when the wrapped filter is not a lookup filter. Both adjust and canAdjust check
         * this one field.
         */
        private final Adjuster<? extends AtomGPUImageFilter> adjuster;

        public FilterAdjuster(final AtomGPUImageFilter filter) {

            // instanceof is false for null, so a null from getFilterByType also leaves the
            // adjuster unset rather than failing.
            if (filter instanceof AtomIFImageLookupFilter) {
                // filter() stores the filter and returns the same adjuster, so creating and
                // binding it happen in one expression.
                adjuster = new LookupFAdjuster().filter(filter);
            } else {
                adjuster = null;
            }
        }

        /**
         * The percentage is passed on unchecked. The call does nothing when there is no adjuster.
         */
        public void adjust(final int percentage) {
            if (adjuster != null) {
                adjuster.adjust(percentage);
            }
        }

        public boolean canAdjust() {
            return adjuster != null;
        }

        /**
         * An inner, non-static class, so every instance belongs to the enclosing FilterAdjuster
         * that created it.
         */
        private abstract class Adjuster<T extends AtomGPUImageFilter> {
            private T filter;

            /**
             * Type erasure leaves this cast unchecked at runtime. The only subclass receives a
             * filter only after the instanceof test in the FilterAdjuster constructor.
             */
            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final AtomGPUImageFilter filter) {
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            /**
             * Maps linearly so that 0 gives start and 100 gives end. For example, 50 over 0..1
             * gives 0.5. There is no clamping, so 150 gives 1.5.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }

            /**
             * Integer division truncates. For example, 33 over 0..10 gives 330 / 100 = 3.
             */
            protected int range(final int percentage, final int start, final int end) {
                return (end - start) * percentage / 100 + start;
            }

            /**
             * Each subclass decides which filter property the percentage controls.
             */
            public abstract void adjust(final int percentage);
        }

        // LUT
        private class LookupFAdjuster extends Adjuster<AtomIFImageLookupFilter> {

            /**
             * Maps the percentage onto the lookup filter's intensity in the range 0 to 1. For
             * example, 75 sets 0.75 and 0 sets 0.
             */
            @Override
            public void adjust(int percentage) {
                getFilter().setIntensity(range(percentage,0.0f, 1.0f));
            }
        }
    }
}
