/*
 * Builds a two-panel beauty control: a horizontal list of face beauty modes and a horizontal list
 * of colour filters, each paired with a BeautyProgressView strength bar. Two switch cells choose
 * which panel is shown. Each constructor runs initView, which ends in initData. initData fills
 * both lists, restores the saved selections and strength values from the shared Atom2Account
 * beautyParam, and opens on the face beauty panel. List taps write the chosen index back into
 * beautyParam and reload the strength bar, while progress callbacks write the new strength into
 * both the adapter item and the matching beautyParam entry. topControlChildView takes an
 * orientation angle, counter-rotates the switch icons and stores the angle, which onLayout then
 * applies to the face beauty item views.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.jason.atom2.R;
import com.jason.atom2.adapter.BeautyAutoAdapter;
import com.jason.atom2.adapter.BeautyFilterAdapter;
import com.jason.atom2.customview.BeautyProgressView;
import com.jason.atom2.helper.FilterHelper;
import com.jason.atom2.model.BeautyRecycleAdapterItem;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

public class TopControlBeautyLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Log tag, used only by the error-level log in the filter click handler.
     */
    private final static String TAG = "TopControlBeautyLayout";

    /**
     * Views from the inflated layout, looked up once in initView. The auto views belong to the
     * face beauty panel and the filter views to the filter panel. Every later method dereferences
     * them directly, so each id must exist in the inflated layout.
     */
    private RelativeLayout rl_top_control_layout_beauty_bg;
    private LinearLayout iv_top_control_layout_beauty_switch_auto_linear;
    private LinearLayout iv_top_control_layout_beauty_switch_filter_linear;
    private ImageView iv_top_control_layout_beauty_switch_auto;
    private ImageView iv_top_control_layout_beauty_switch_filter;
    private RelativeLayout rl_top_control_layout_beauty_auto;
    private RelativeLayout rl_top_control_layout_beauty_filter;
    private BeautyProgressView bpv_top_control_layout_beauty_auto;
    private BeautyProgressView bpv_top_control_layout_beauty_filter;
    private RecyclerView rv_top_control_layout_beauty_auto;
    private RecyclerView rv_top_control_layout_beauty_filter;

    /**
     * Created in initData and never replaced. They hold the item lists and selected indexes that
     * the click handlers and ProgressListener read back through getItem and getSelectedIndex.
     */
    private BeautyAutoAdapter mBeautyAutoAdapter;
    private BeautyFilterAdapter mBeautyFilterAdapter;

    /**
     * Reassigned on every layout pass to the static view list held by BeautyAutoAdapter, so
     * onLayout always rotates whatever views that list holds at that moment.
     */
    public List<View> viewlist;
    /**
     * Last angle accepted by topControlChildView. Only 0, 90 and 270 replace it, and onLayout
     * rotates every face beauty item view by its negative.
     */
    int currentdegrees= 1 ;

    private BeautyLayoutLisener beautyLayoutLisener;
    private Context context;

    /**
     * Optional outside callback. The face beauty click handler checks it for null before calling
     * it, so leaving it unset is allowed.
     */
    private OnTopControlLayoutListener mOnBeautyListener;

    /**
     * Each constructor stores the context and then runs initView, so the panel, its data and its
     * restored selections are complete as soon as the view is constructed, before it is attached
     * or measured.
     */
    public TopControlBeautyLayout(Context context) {
        super(context);
        this.context=context;
        this.initView(context);
    }

    public TopControlBeautyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        this.initView(context);
    }

    public TopControlBeautyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        this.initView(context);
    }

    /**
     * The two switch icons and their wrapper layouts change panels. The background also uses this
     * listener but matches no id, so its clicks are consumed with no effect.
     */
    @Override
    public void onClick(View v) {
        // The icon and its wrapper are both matched, so a tap anywhere on the switch cell works.
        // Passing false shows the face beauty panel, and passing true below shows the filter
        // panel.
        if (v.getId() == R.id.iv_top_control_layout_beauty_switch_auto || v.getId() == R.id.iv_top_control_layout_beauty_switch_auto_linear) {
            controlBeautyView(false);
        } else if (v.getId() == R.id.iv_top_control_layout_beauty_switch_filter || v.getId() == R.id.iv_top_control_layout_beauty_switch_filter_linear) {
            controlBeautyView(true);
        }
    }

    /**
     * Inflates the layout with this view as the parent, so the returned view is this panel and
     * each findViewById searches its own children. All lookups must finish before initData runs,
     * because initData dereferences both lists, both strength bars and the switch views through
     * controlBeautyView.
     */
    private void initView(Context context) {
        View view = inflate(context, R.layout.atom2_top_control_layout_beauty, this);
        this.rl_top_control_layout_beauty_bg = view.findViewById(R.id.rl_top_control_layout_beauty_bg);
        this.iv_top_control_layout_beauty_switch_auto_linear = view.findViewById(R.id.iv_top_control_layout_beauty_switch_auto_linear);
        this.iv_top_control_layout_beauty_switch_filter_linear = view.findViewById(R.id.iv_top_control_layout_beauty_switch_filter_linear);
        this.iv_top_control_layout_beauty_switch_auto = view.findViewById(R.id.iv_top_control_layout_beauty_switch_auto);
        this.iv_top_control_layout_beauty_switch_filter = view.findViewById(R.id.iv_top_control_layout_beauty_switch_filter);
        this.rl_top_control_layout_beauty_auto = view.findViewById(R.id.rl_top_control_layout_beauty_auto);
        this.rl_top_control_layout_beauty_filter = view.findViewById(R.id.rl_top_control_layout_beauty_filter);
        this.bpv_top_control_layout_beauty_auto = view.findViewById(R.id.bpv_top_control_layout_beauty_auto);
        this.bpv_top_control_layout_beauty_filter = view.findViewById(R.id.bpv_top_control_layout_beauty_filter);
        this.rv_top_control_layout_beauty_auto = view.findViewById(R.id.rv_top_control_layout_beauty_auto);
        // Both lists scroll sideways in normal reading order (reverseLayout is false).
        this.rv_top_control_layout_beauty_auto.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Turning off change animations on the face beauty list stops RecyclerView from animating
        // an item when the adapter reports that it changed. The cast is guarded because only
        // SimpleItemAnimator, the base of the default animator, offers this switch.
        RecyclerView.ItemAnimator itemAnimator = this.rv_top_control_layout_beauty_auto.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The filter list keeps its default item animator, so its change animations stay on.
        this.rv_top_control_layout_beauty_filter = view.findViewById(R.id.rv_top_control_layout_beauty_filter);
        this.rv_top_control_layout_beauty_filter.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        this.rl_top_control_layout_beauty_bg.setOnClickListener(this);
        this.iv_top_control_layout_beauty_switch_auto.setOnClickListener(this);
        this.iv_top_control_layout_beauty_switch_filter.setOnClickListener(this);
        this.iv_top_control_layout_beauty_switch_auto_linear.setOnClickListener(this);
        this.iv_top_control_layout_beauty_switch_filter_linear.setOnClickListener(this);
        // Must come last, because initData needs every view found above and ends by toggling the
        // panels.
        initData();
    }

    /**
     * Order matters here. Adapters are attached first, the item lists are set before
     * setSelectedIndex and getItem read them, and only then are the strength bars initialised. The
     * saved positions from beautyParam are used as indexes without a range check, so they must
     * fall within the nine face beauty items and the six filter items.
     */
    private void initData() {
        mBeautyAutoAdapter = new BeautyAutoAdapter(getContext(), rv_top_control_layout_beauty_auto);
        rv_top_control_layout_beauty_auto.setAdapter(mBeautyAutoAdapter);
        mBeautyFilterAdapter = new BeautyFilterAdapter(getContext(), rv_top_control_layout_beauty_filter);
        rv_top_control_layout_beauty_filter.setAdapter(mBeautyFilterAdapter);

        // Each builder copies strength ranges from beautyParam by index, so list position i here
        // pairs with beautyParam entry i. ProgressListener and the click handlers rely on that
        // pairing.
        mBeautyAutoAdapter.setData(this.getBeautyRecycleAdapterItemList());
        mBeautyFilterAdapter.setData(this.getBeautyFilterList());

        mBeautyAutoAdapter.setOnItemClickListener(this.onBeautyAutoItemClick);
        mBeautyFilterAdapter.setOnItemClickListener(this.onBeautyFilterItemClick);

        // Each strength bar gets its own ProgressListener keyed by its view id. The id decides
        // whether the progress is written to the face beauty data or the filter data.
        bpv_top_control_layout_beauty_auto.setOnBeautyProgressListener(new ProgressListener(R.id.bpv_top_control_layout_beauty_auto));
        bpv_top_control_layout_beauty_filter.setOnBeautyProgressListener(new ProgressListener(R.id.bpv_top_control_layout_beauty_filter));

        // The saved positions live on the shared account object, and the click handlers below
        // overwrite them. A panel built later therefore starts from the latest choice made in any
        // earlier one.
        int faceBeautyPosition = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;
        int trackPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

        mBeautyAutoAdapter.setSelectedIndex(faceBeautyPosition);
        BeautyRecycleAdapterItem autoItem = mBeautyAutoAdapter.getItem(faceBeautyPosition);
        // Loads min, max, current and default from the saved item. For example, a saved position
        // of 3 loads the range and value of the fourth face beauty item.
        bpv_top_control_layout_beauty_auto.initBeautySeekBar(autoItem.getMinProgress(), autoItem.getMaxProgress(), autoItem.getCurrentProgress(), autoItem.getDefaultProgress());
        // positions 0 (closed) and 2 (automatic) have no adjustable strength
        if (faceBeautyPosition != 0 && faceBeautyPosition != 2) {
            bpv_top_control_layout_beauty_auto.setVisibility(View.VISIBLE);
        } else {
            bpv_top_control_layout_beauty_auto.setVisibility(View.INVISIBLE);
        }

        // The filter bar's visibility comes from FilterHelper.canAdjustFilter rather than from a
        // fixed index test like the face beauty bar above, and the filter click handler applies
        // the same rule.
        mBeautyFilterAdapter.setSelectedIndex(filterPosition);
        BeautyRecycleAdapterItem filterItem = mBeautyFilterAdapter.getItem(filterPosition);
        bpv_top_control_layout_beauty_filter.initBeautySeekBar(filterItem.getMinProgress(), filterItem.getMaxProgress(), filterItem.getCurrentProgress(), filterItem.getDefaultProgress());
        if (FilterHelper.canAdjustFilter(filterPosition)) {
            bpv_top_control_layout_beauty_filter.setVisibility(View.VISIBLE);
        } else {
            bpv_top_control_layout_beauty_filter.setVisibility(View.INVISIBLE);
        }

        // Opens on the face beauty panel regardless of which panel was showing before.
        controlBeautyView(false);
    }

    /**
     * Builds the nine face beauty items in display order. Indexes 0 and 1 share the closed icon
     * and label, index 2 is automatic, and indexes 3 to 8 each have their own icon and label.
     * Names come from string resources, so they follow the device locale.
     */
    private List<BeautyRecycleAdapterItem> getBeautyRecycleAdapterItemList() {
        List<BeautyRecycleAdapterItem> beautyRecycleAdapterItemList = new ArrayList<>();
        BeautyRecycleAdapterItem beauty0 = new BeautyRecycleAdapterItem();
        beauty0.setSelectImageId(R.mipmap.beauty_close_click);
        beauty0.setNormalImageId(R.mipmap.beauty_close);
        beauty0.setName(getContext().getResources().getString(R.string.beauty_close));
        beautyRecycleAdapterItemList.add(beauty0);

        BeautyRecycleAdapterItem beauty1 = new BeautyRecycleAdapterItem();
        beauty1.setSelectImageId(R.mipmap.beauty_close_click);
        beauty1.setNormalImageId(R.mipmap.beauty_close);
        beauty1.setName(getContext().getResources().getString(R.string.beauty_close));
        beautyRecycleAdapterItemList.add(beauty1);

        BeautyRecycleAdapterItem beauty2 = new BeautyRecycleAdapterItem();
        beauty2.setSelectImageId(R.mipmap.beauty_automatic_click);
        beauty2.setNormalImageId(R.mipmap.beauty_automatic);
        beauty2.setName(getContext().getResources().getString(R.string.beauty_auto));
        beautyRecycleAdapterItemList.add(beauty2);

        BeautyRecycleAdapterItem beauty3 = new BeautyRecycleAdapterItem();
        beauty3.setSelectImageId(R.mipmap.beauty_skin_click);
        beauty3.setNormalImageId(R.mipmap.beauty_skin);
        beauty3.setName(getContext().getResources().getString(R.string.smooth_filter));
        beautyRecycleAdapterItemList.add(beauty3);

        BeautyRecycleAdapterItem beauty4 = new BeautyRecycleAdapterItem();
        beauty4.setSelectImageId(R.mipmap.beauty_whitening_click);
        beauty4.setNormalImageId(R.mipmap.beauty_whitening);
        beauty4.setName(getContext().getResources().getString(R.string.whitening_filter));
        beautyRecycleAdapterItemList.add(beauty4);

        BeautyRecycleAdapterItem beauty5 = new BeautyRecycleAdapterItem();
        beauty5.setSelectImageId(R.mipmap.beauty_facelift_click);
        beauty5.setNormalImageId(R.mipmap.beauty_facelift);
        beauty5.setName(getContext().getResources().getString(R.string.lessen_filter));
        beautyRecycleAdapterItemList.add(beauty5);

        BeautyRecycleAdapterItem beauty6 = new BeautyRecycleAdapterItem();
        beauty6.setSelectImageId(R.mipmap.beauty_eye_click);
        beauty6.setNormalImageId(R.mipmap.beauty_eye);
        beauty6.setName(getContext().getResources().getString(R.string.eye_enlarging_filter));
        beautyRecycleAdapterItemList.add(beauty6);

        BeautyRecycleAdapterItem beauty7 = new BeautyRecycleAdapterItem();
        beauty7.setSelectImageId(R.mipmap.beauty_illumination_shine_click);
        beauty7.setNormalImageId(R.mipmap.beauty_illumination_shine);
        beauty7.setName(getContext().getResources().getString(R.string.illumination));
        beautyRecycleAdapterItemList.add(beauty7);

        BeautyRecycleAdapterItem beauty8 = new BeautyRecycleAdapterItem();
        beauty8.setSelectImageId(R.mipmap.beauty_blush_hr_click);
        beauty8.setNormalImageId(R.mipmap.beauty_blush_hr);
        beauty8.setName(getContext().getResources().getString(R.string.ruddy_filter));
        beautyRecycleAdapterItemList.add(beauty8);

        // Copies the strength data by position from beautyParam's face beauty list. That list must
        // hold at least nine entries, or get throws IndexOutOfBoundsException. Item i takes the
        // current, default, max and min values of entry i.
        for (int i = 0; i < beautyRecycleAdapterItemList.size(); i++) {
            BeautyRecycleAdapterItem beauty = beautyRecycleAdapterItemList.get(i);
            beauty.setCurrentProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getCurrentProgress());
            beauty.setDefaultProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getDefaultProgress());
            beauty.setMaxProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getMaxProgress());
            beauty.setMinProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getMinProgress());
        }
        return beautyRecycleAdapterItemList;
    }

    /**
     * Builds the six filter items for the filter panel. Indexes 0 and 1 both show the original
     * label and icon, and indexes 2 to 5 each use one thumbnail drawable as both their normal and
     * selected image.
     */
    private List<BeautyRecycleAdapterItem> getBeautyFilterList() {
        List<BeautyRecycleAdapterItem> list = new ArrayList<>();
        BeautyRecycleAdapterItem item = new BeautyRecycleAdapterItem();

        BeautyRecycleAdapterItem faceover01 = new BeautyRecycleAdapterItem();
        faceover01.setSelectImageId(R.mipmap.faceover_none_selected);
        faceover01.setNormalImageId(R.mipmap.faceover_none);
        faceover01.setName(getContext().getResources().getString(R.string.beauty_filter_original));
        list.add(faceover01);

        BeautyRecycleAdapterItem faceover02 = new BeautyRecycleAdapterItem();
        faceover02.setSelectImageId(R.mipmap.faceover_none_selected);
        faceover02.setNormalImageId(R.mipmap.faceover_none);
        faceover02.setName(getContext().getResources().getString(R.string.beauty_filter_original));
        list.add(faceover02);

        BeautyRecycleAdapterItem faceover2 = new BeautyRecycleAdapterItem();
        faceover2.setSelectImageId(R.drawable.ziranthumbnail);
        faceover2.setNormalImageId(R.drawable.ziranthumbnail);
        faceover2.setName(getContext().getResources().getString(R.string.beauty_filter_vivid));
        list.add(faceover2);

        BeautyRecycleAdapterItem faceover3 = new BeautyRecycleAdapterItem();
        faceover3.setSelectImageId(R.drawable.baize);
        faceover3.setNormalImageId(R.drawable.baize);
        faceover3.setName(getContext().getResources().getString(R.string.beauty_filter_niello));
        list.add(faceover3);

        BeautyRecycleAdapterItem faceover4 = new BeautyRecycleAdapterItem();
        faceover4.setSelectImageId(R.drawable.musi);
        faceover4.setNormalImageId(R.drawable.musi);
        faceover4.setName(getContext().getResources().getString(R.string.beauty_filter_whole));
        list.add(faceover4);

        BeautyRecycleAdapterItem faceover5 = new BeautyRecycleAdapterItem();
        faceover5.setSelectImageId(R.drawable.chulian);
        faceover5.setNormalImageId(R.drawable.chulian);
        faceover5.setName(getContext().getResources().getString(R.string.beauty_filter_delicious));
        list.add(faceover5);

        // Uses the same index pairing as the face beauty list. beautyParam's filter list must hold
        // at least six entries, and item i takes the current, default, max and min values of entry
        // i.
        for (int i = 0; i < list.size(); i++) {
            BeautyRecycleAdapterItem beautyRecycleAdapterItem = list.get(i);
            beautyRecycleAdapterItem.setCurrentProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getCurrentProgress());
            beautyRecycleAdapterItem.setDefaultProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getDefaultProgress());
            beautyRecycleAdapterItem.setMaxProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getMaxProgress());
            beautyRecycleAdapterItem.setMinProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getMinProgress());
        }
        return list;
    }

    private List<BeautyRecycleAdapterItem> getFilterRecycleAdapterItemList() {
        List<BeautyRecycleAdapterItem> filterRecycleAdapterItemList = new ArrayList<>();
        BeautyRecycleAdapterItem faceover01 = new BeautyRecycleAdapterItem();
        faceover01.setSelectImageId(R.mipmap.faceover_none_selected);
        faceover01.setNormalImageId(R.mipmap.faceover_none);
        faceover01.setName(getContext().getResources().getString(R.string.beauty_filter_original));
        filterRecycleAdapterItemList.add(faceover01);

        BeautyRecycleAdapterItem faceover0 = new BeautyRecycleAdapterItem();
        faceover0.setSelectImageId(R.mipmap.faceover_none_selected);
        faceover0.setNormalImageId(R.mipmap.faceover_none);
        faceover0.setName("NONE");
        filterRecycleAdapterItemList.add(faceover0);

        BeautyRecycleAdapterItem faceover1 = new BeautyRecycleAdapterItem();
        faceover1.setSelectImageId(R.drawable.ziranthumbnail);
        faceover1.setNormalImageId(R.drawable.ziranthumbnail);
        faceover1.setName("SN01");
        filterRecycleAdapterItemList.add(faceover1);

        BeautyRecycleAdapterItem faceover2 = new BeautyRecycleAdapterItem();
        faceover2.setSelectImageId(R.drawable.baize);
        faceover2.setNormalImageId(R.drawable.baize);
        faceover2.setName("SN02");
        filterRecycleAdapterItemList.add(faceover2);

        BeautyRecycleAdapterItem faceover3 = new BeautyRecycleAdapterItem();
        faceover3.setSelectImageId(R.drawable.musi);
        faceover3.setNormalImageId(R.drawable.musi);
        faceover3.setName("SN03");
        filterRecycleAdapterItemList.add(faceover3);

        BeautyRecycleAdapterItem faceover4 = new BeautyRecycleAdapterItem();
        faceover4.setSelectImageId(R.drawable.chulian);
        faceover4.setNormalImageId(R.drawable.chulian);
        faceover4.setName("SN04");
        filterRecycleAdapterItemList.add(faceover4);

        BeautyRecycleAdapterItem faceover5 = new BeautyRecycleAdapterItem();
        faceover5.setSelectImageId(R.drawable.rixi);
        faceover5.setNormalImageId(R.drawable.rixi);
        faceover5.setName("SN05");
        filterRecycleAdapterItemList.add(faceover5);

        BeautyRecycleAdapterItem faceover6 = new BeautyRecycleAdapterItem();
        faceover6.setSelectImageId(R.drawable.xiannen);
        faceover6.setNormalImageId(R.drawable.xiannen);
        faceover6.setName("SN06");
        filterRecycleAdapterItemList.add(faceover6);

        BeautyRecycleAdapterItem faceover7 = new BeautyRecycleAdapterItem();
        faceover7.setSelectImageId(R.drawable.naicai);
        faceover7.setNormalImageId(R.drawable.naicai);
        faceover7.setName("SN07");
        filterRecycleAdapterItemList.add(faceover7);

        BeautyRecycleAdapterItem faceover8 = new BeautyRecycleAdapterItem();
        faceover8.setSelectImageId(R.drawable.shuguang);
        faceover8.setNormalImageId(R.drawable.shuguang);
        faceover8.setName("SN08");
        filterRecycleAdapterItemList.add(faceover8);

        BeautyRecycleAdapterItem faceover9 = new BeautyRecycleAdapterItem();
        faceover9.setSelectImageId(R.drawable.gaobai);
        faceover9.setNormalImageId(R.drawable.gaobai);
        faceover9.setName("SN09");
        filterRecycleAdapterItemList.add(faceover9);

        BeautyRecycleAdapterItem faceover10 = new BeautyRecycleAdapterItem();
        faceover10.setSelectImageId(R.drawable.chuxin);
        faceover10.setNormalImageId(R.drawable.chuxin);
        faceover10.setName("SN10");
        filterRecycleAdapterItemList.add(faceover10);

        BeautyRecycleAdapterItem faceover11 = new BeautyRecycleAdapterItem();
        faceover11.setSelectImageId(R.drawable.sujing);
        faceover11.setNormalImageId(R.drawable.sujing);
        faceover11.setName("SN11");
        filterRecycleAdapterItemList.add(faceover11);

        BeautyRecycleAdapterItem faceover12 = new BeautyRecycleAdapterItem();
        faceover12.setSelectImageId(R.drawable.qingchun);
        faceover12.setNormalImageId(R.drawable.qingchun);
        faceover12.setName("SN12");
        filterRecycleAdapterItemList.add(faceover12);

        BeautyRecycleAdapterItem faceover13 = new BeautyRecycleAdapterItem();
        faceover13.setSelectImageId(R.drawable.feifan);
        faceover13.setNormalImageId(R.drawable.feifan);
        faceover13.setName("SN13");
        filterRecycleAdapterItemList.add(faceover13);

        BeautyRecycleAdapterItem faceover14 = new BeautyRecycleAdapterItem();
        faceover14.setSelectImageId(R.drawable.dongren);
        faceover14.setNormalImageId(R.drawable.dongren);
        faceover14.setName("SN14");
        filterRecycleAdapterItemList.add(faceover14);

        BeautyRecycleAdapterItem faceover15 = new BeautyRecycleAdapterItem();
        faceover15.setSelectImageId(R.drawable.huopo);
        faceover15.setNormalImageId(R.drawable.huopo);
        faceover15.setName("SN15");
        filterRecycleAdapterItemList.add(faceover15);

        BeautyRecycleAdapterItem faceover16 = new BeautyRecycleAdapterItem();
        faceover16.setSelectImageId(R.drawable.qiwei);
        faceover16.setNormalImageId(R.drawable.qiwei);
        faceover16.setName("SN16");
        filterRecycleAdapterItemList.add(faceover16);

        BeautyRecycleAdapterItem faceover17 = new BeautyRecycleAdapterItem();
        faceover17.setSelectImageId(R.drawable.baixue);
        faceover17.setNormalImageId(R.drawable.baixue);
        faceover17.setName("SN17");
        filterRecycleAdapterItemList.add(faceover17);

        BeautyRecycleAdapterItem faceover18 = new BeautyRecycleAdapterItem();
        faceover18.setSelectImageId(R.drawable.quqi);
        faceover18.setNormalImageId(R.drawable.quqi);
        faceover18.setName("SN18");
        filterRecycleAdapterItemList.add(faceover18);

        BeautyRecycleAdapterItem faceover19 = new BeautyRecycleAdapterItem();
        faceover19.setSelectImageId(R.drawable.haitang);
        faceover19.setNormalImageId(R.drawable.haitang);
        faceover19.setName("OM01");
        filterRecycleAdapterItemList.add(faceover19);

        BeautyRecycleAdapterItem faceover20 = new BeautyRecycleAdapterItem();
        faceover20.setSelectImageId(R.drawable.zhongxia);
        faceover20.setNormalImageId(R.drawable.zhongxia);
        faceover20.setName("OM02");
        filterRecycleAdapterItemList.add(faceover20);

        BeautyRecycleAdapterItem faceover21 = new BeautyRecycleAdapterItem();
        faceover21.setSelectImageId(R.drawable.hupo);
        faceover21.setNormalImageId(R.drawable.hupo);
        faceover21.setName("OM03");
        filterRecycleAdapterItemList.add(faceover21);

        BeautyRecycleAdapterItem faceover22 = new BeautyRecycleAdapterItem();
        faceover22.setSelectImageId(R.drawable.chengshi);
        faceover22.setNormalImageId(R.drawable.chengshi);
        faceover22.setName("OM04");
        filterRecycleAdapterItemList.add(faceover22);

        BeautyRecycleAdapterItem faceover23 = new BeautyRecycleAdapterItem();
        faceover23.setSelectImageId(R.drawable.chunjing);
        faceover23.setNormalImageId(R.drawable.chunjing);
        faceover23.setName("OM05");
        filterRecycleAdapterItemList.add(faceover23);

        BeautyRecycleAdapterItem faceover24 = new BeautyRecycleAdapterItem();
        faceover24.setSelectImageId(R.drawable.peilan);
        faceover24.setNormalImageId(R.drawable.peilan);
        faceover24.setName("OM06");
        filterRecycleAdapterItemList.add(faceover24);

        BeautyRecycleAdapterItem faceover25 = new BeautyRecycleAdapterItem();
        faceover25.setSelectImageId(R.drawable.chunzhen);
        faceover25.setNormalImageId(R.drawable.chunzhen);
        faceover25.setName("OM07");
        filterRecycleAdapterItemList.add(faceover25);

        BeautyRecycleAdapterItem faceover26 = new BeautyRecycleAdapterItem();
        faceover26.setSelectImageId(R.drawable.qingxin);
        faceover26.setNormalImageId(R.drawable.qingxin);
        faceover26.setName("OM08");
        filterRecycleAdapterItemList.add(faceover26);

        BeautyRecycleAdapterItem faceover27 = new BeautyRecycleAdapterItem();
        faceover27.setSelectImageId(R.drawable.weilan);
        faceover27.setNormalImageId(R.drawable.weilan);
        faceover27.setName("OM09");
        filterRecycleAdapterItemList.add(faceover27);

        BeautyRecycleAdapterItem faceover28 = new BeautyRecycleAdapterItem();
        faceover28.setSelectImageId(R.drawable.luomiou);
        faceover28.setNormalImageId(R.drawable.luomiou);
        faceover28.setName("OM10");
        filterRecycleAdapterItemList.add(faceover28);

        BeautyRecycleAdapterItem faceover29 = new BeautyRecycleAdapterItem();
        faceover29.setSelectImageId(R.drawable.kekou);
        faceover29.setNormalImageId(R.drawable.kekou);
        faceover29.setName("OP01");
        filterRecycleAdapterItemList.add(faceover29);

        BeautyRecycleAdapterItem faceover30 = new BeautyRecycleAdapterItem();
        faceover30.setSelectImageId(R.drawable.meiwei);
        faceover30.setNormalImageId(R.drawable.meiwei);
        faceover30.setName("OP02");
        filterRecycleAdapterItemList.add(faceover30);

        BeautyRecycleAdapterItem faceover31 = new BeautyRecycleAdapterItem();
        faceover31.setSelectImageId(R.drawable.mitaofen);
        faceover31.setNormalImageId(R.drawable.mitaofen);
        faceover31.setName("OP03");
        filterRecycleAdapterItemList.add(faceover31);

        BeautyRecycleAdapterItem faceover32 = new BeautyRecycleAdapterItem();
        faceover32.setSelectImageId(R.drawable.xiyou);
        faceover32.setNormalImageId(R.drawable.xiyou);
        faceover32.setName("OP04");
        filterRecycleAdapterItemList.add(faceover32);

        BeautyRecycleAdapterItem faceover33 = new BeautyRecycleAdapterItem();
        faceover33.setSelectImageId(R.drawable.moka);
        faceover33.setNormalImageId(R.drawable.moka);
        faceover33.setName("OP05");
        filterRecycleAdapterItemList.add(faceover33);

        BeautyRecycleAdapterItem faceover34 = new BeautyRecycleAdapterItem();
        faceover34.setSelectImageId(R.drawable.qingliang);
        faceover34.setNormalImageId(R.drawable.qingliang);
        faceover34.setName("OP06");
        filterRecycleAdapterItemList.add(faceover34);

        BeautyRecycleAdapterItem faceover35 = new BeautyRecycleAdapterItem();
        faceover35.setSelectImageId(R.drawable.zhishi);
        faceover35.setNormalImageId(R.drawable.zhishi);
        faceover35.setName("OP07");
        filterRecycleAdapterItemList.add(faceover35);

        BeautyRecycleAdapterItem faceover36 = new BeautyRecycleAdapterItem();
        faceover36.setSelectImageId(R.drawable.suannai);
        faceover36.setNormalImageId(R.drawable.suannai);
        faceover36.setName("OP08");
        filterRecycleAdapterItemList.add(faceover36);

        BeautyRecycleAdapterItem faceover37 = new BeautyRecycleAdapterItem();
        faceover37.setSelectImageId(R.drawable.jiaotang);
        faceover37.setNormalImageId(R.drawable.jiaotang);
        faceover37.setName("OP09");
        filterRecycleAdapterItemList.add(faceover37);

        BeautyRecycleAdapterItem faceover38 = new BeautyRecycleAdapterItem();
        faceover38.setSelectImageId(R.drawable.riza);
        faceover38.setNormalImageId(R.drawable.riza);
        faceover38.setName("AT01");
        filterRecycleAdapterItemList.add(faceover38);

        BeautyRecycleAdapterItem faceover39 = new BeautyRecycleAdapterItem();
        faceover39.setSelectImageId(R.drawable.nianhua);
        faceover39.setNormalImageId(R.drawable.nianhua);
        faceover39.setName("AT02");
        filterRecycleAdapterItemList.add(faceover39);

        BeautyRecycleAdapterItem faceover40 = new BeautyRecycleAdapterItem();
        faceover40.setSelectImageId(R.drawable.fansecha);
        faceover40.setNormalImageId(R.drawable.fansecha);
        faceover40.setName("AT03");
        filterRecycleAdapterItemList.add(faceover40);

        BeautyRecycleAdapterItem faceover41 = new BeautyRecycleAdapterItem();
        faceover41.setSelectImageId(R.drawable.daoyu);
        faceover41.setNormalImageId(R.drawable.daoyu);
        faceover41.setName("AT04");
        filterRecycleAdapterItemList.add(faceover41);

        BeautyRecycleAdapterItem faceover42 = new BeautyRecycleAdapterItem();
        faceover42.setSelectImageId(R.drawable.wutuobang);
        faceover42.setNormalImageId(R.drawable.wutuobang);
        faceover42.setName("AT05");
        filterRecycleAdapterItemList.add(faceover42);

        BeautyRecycleAdapterItem faceover43 = new BeautyRecycleAdapterItem();
        faceover43.setSelectImageId(R.drawable.shankuju);
        faceover43.setNormalImageId(R.drawable.shankuju);
        faceover43.setName("AT06");
        filterRecycleAdapterItemList.add(faceover43);

        BeautyRecycleAdapterItem faceover44 = new BeautyRecycleAdapterItem();
        faceover44.setSelectImageId(R.drawable.dujiaoshou);
        faceover44.setNormalImageId(R.drawable.dujiaoshou);
        faceover44.setName("AT07");
        filterRecycleAdapterItemList.add(faceover44);

        BeautyRecycleAdapterItem faceover45 = new BeautyRecycleAdapterItem();
        faceover45.setSelectImageId(R.drawable.pailide);
        faceover45.setNormalImageId(R.drawable.pailide);
        faceover45.setName("AT08");
        filterRecycleAdapterItemList.add(faceover45);

        BeautyRecycleAdapterItem faceover46 = new BeautyRecycleAdapterItem();
        faceover46.setSelectImageId(R.drawable.chahui);
        faceover46.setNormalImageId(R.drawable.chahui);
        faceover46.setName("AT09");
        filterRecycleAdapterItemList.add(faceover46);

        BeautyRecycleAdapterItem faceover47 = new BeautyRecycleAdapterItem();
        faceover47.setSelectImageId(R.drawable.danse);
        faceover47.setNormalImageId(R.drawable.danse);
        faceover47.setName("AT10");
        filterRecycleAdapterItemList.add(faceover47);

        BeautyRecycleAdapterItem faceover48 = new BeautyRecycleAdapterItem();
        faceover48.setSelectImageId(R.drawable.hongse);
        faceover48.setNormalImageId(R.drawable.hongse);
        faceover48.setName("AT11");
        filterRecycleAdapterItemList.add(faceover48);

        BeautyRecycleAdapterItem faceover49 = new BeautyRecycleAdapterItem();
        faceover49.setSelectImageId(R.drawable.guowang);
        faceover49.setNormalImageId(R.drawable.guowang);
        faceover49.setName("AT12");
        filterRecycleAdapterItemList.add(faceover49);

        BeautyRecycleAdapterItem faceover50 = new BeautyRecycleAdapterItem();
        faceover50.setSelectImageId(R.drawable.shenhei);
        faceover50.setNormalImageId(R.drawable.shenhei);
        faceover50.setName("AT13");
        filterRecycleAdapterItemList.add(faceover50);

        for (int i = 0; i < filterRecycleAdapterItemList.size(); i++) {
            BeautyRecycleAdapterItem beautyRecycleAdapterItem = filterRecycleAdapterItemList.get(i);
            beautyRecycleAdapterItem.setCurrentProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getCurrentProgress());
            beautyRecycleAdapterItem.setDefaultProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getDefaultProgress());
            beautyRecycleAdapterItem.setMaxProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getMaxProgress());
            beautyRecycleAdapterItem.setMinProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getMinProgress());
        }
        return filterRecycleAdapterItemList;
    }

    /**
     * Switches panels with GONE rather than INVISIBLE, so the hidden panel takes no space. The
     * chosen switch gets the click background and the highlighted icon, while the other is reset
     * to its plain background and icon, so exactly one switch looks active after each call.
     */
    private void controlBeautyView(boolean isFilter) {
        if (isFilter) {
            rl_top_control_layout_beauty_filter.setVisibility(VISIBLE);
            rl_top_control_layout_beauty_auto.setVisibility(GONE);

            iv_top_control_layout_beauty_switch_auto_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            iv_top_control_layout_beauty_switch_auto.setImageResource(R.drawable.top_control_layout_beauty_auto);

            iv_top_control_layout_beauty_switch_filter_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            iv_top_control_layout_beauty_switch_filter.setImageResource(R.mipmap.beauty_filter_click);
        } else {
            rl_top_control_layout_beauty_filter.setVisibility(GONE);
            rl_top_control_layout_beauty_auto.setVisibility(VISIBLE);

            iv_top_control_layout_beauty_switch_filter_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            iv_top_control_layout_beauty_switch_filter.setImageResource(R.drawable.top_control_layout_beauty_filter);

            iv_top_control_layout_beauty_switch_auto_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            iv_top_control_layout_beauty_switch_auto.setImageResource(R.mipmap.icon_beauty_auto_select);
        }
    }

    /**
     * Applies a device angle to the two switch icons. For 270, 0 or 90, it stores the angle and
     * sets each icon's rotation to the negative at once; for example, 90 gives -90 and 270 gives
     * -270. Any other value changes nothing and leaves the previous angle in place. Every accepted
     * branch sets the same background drawable.
     */
    public void topControlChildView(int degrees) {
        if(degrees==270){
            rl_top_control_layout_beauty_bg .setBackgroundResource(R.drawable.top_control_layout_bottom_bg);

            currentdegrees=degrees;
            AnimatorSet animatorSet = new AnimatorSet();
            // Calling playTogether twice adds both animators to the same set, so both icons turn
            // when the set starts.
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(iv_top_control_layout_beauty_switch_auto, "rotation", -degrees)
            );
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(iv_top_control_layout_beauty_switch_filter, "rotation", -degrees)
            );
            // A zero duration jumps straight to the end value, so the icons snap to the new angle
            // without a visible turn.
            animatorSet.setDuration(0);
            animatorSet.start();

        }else if(degrees==0){
            // Storing the angle matters even when it is 0, because onLayout reads currentdegrees
            // to rotate the list items back upright.
            currentdegrees=degrees;
            rl_top_control_layout_beauty_bg .setBackgroundResource(R.drawable.top_control_layout_bottom_bg);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(iv_top_control_layout_beauty_switch_auto, "rotation", -degrees)
            );
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(iv_top_control_layout_beauty_switch_filter, "rotation", -degrees)
            );
            animatorSet.setDuration(0);
            animatorSet.start();
        }
        else if(degrees==90){
            currentdegrees=degrees;
            rl_top_control_layout_beauty_bg .setBackgroundResource(R.drawable.top_control_layout_bottom_bg);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(iv_top_control_layout_beauty_switch_auto, "rotation", -degrees)
            );
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(iv_top_control_layout_beauty_switch_filter, "rotation", -degrees)
            );
            animatorSet.setDuration(0);
            animatorSet.start();
        }

    }

    /**
     * Runs after every layout pass, so the stored angle is reapplied to the views in
     * BeautyAutoAdapter.viewlist each time the panel is laid out. The filter list's item views are
     * not rotated here, only the face beauty ones.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // keep the beauty item views rotated to match the current device orientation
        viewlist=BeautyAutoAdapter.viewlist;
        // Each view gets its own zero-length set, so its rotation is set at once to the negative
        // of currentdegrees; at 270, each view is set to -270.
        for(int i=0;i<viewlist.size() ;i++){
            View view =viewlist.get(i);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "rotation", -currentdegrees)
            );
            animatorSet.setDuration(0);
            animatorSet.start();
        }
        // Over-scroll glow is switched off on the face beauty list during each pass, while the
        // filter list keeps its default over-scroll behaviour.
        rv_top_control_layout_beauty_auto.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Handles a face beauty tap. It loads that item's range and value into the strength bar, saves
     * the index into beautyParam, and shows the bar for every index except 0 and 2.
     */
    private BeautyAutoAdapter.OnItemClickListener onBeautyAutoItemClick = new BeautyAutoAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            BeautyRecycleAdapterItem beauty = mBeautyAutoAdapter.getItem(position);
            bpv_top_control_layout_beauty_auto.initBeautySeekBar(beauty.getMinProgress(), beauty.getMaxProgress(), beauty.getCurrentProgress(), beauty.getDefaultProgress());

            // Writing the position here is what ProgressListener later reads to find the
            // beautyParam entry to update, so the write must happen before the user drags the bar.
            Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition = position;
            // Positions 0 (closed) and 2 (automatic) hide the strength bar here.
            if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition == 0 || Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition == 2) {
                bpv_top_control_layout_beauty_auto.setVisibility(INVISIBLE);
            } else {
                bpv_top_control_layout_beauty_auto.setVisibility(VISIBLE);
            }
            // Index 0 is the only one that skips the outside hint callback. Index 1, although it
            // shows the closed icon, and index 2 still trigger it when a listener is set.
            if (position != 0 && mOnBeautyListener != null) {
                mOnBeautyListener.onBeautyShowFilterHint();
            }
        }
    };

    /**
     * Handles a filter tap in the same way as a face beauty tap. canAdjustFilter decides whether
     * the bar is shown, then the index is saved and CameraUtils is told whether a filter is
     * active.
     */
    private BeautyFilterAdapter.OnItemClickListener onBeautyFilterItemClick = new BeautyFilterAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            BeautyRecycleAdapterItem beauty = mBeautyFilterAdapter.getItem(position);
            bpv_top_control_layout_beauty_filter.initBeautySeekBar(beauty.getMinProgress(), beauty.getMaxProgress(), beauty.getCurrentProgress(), beauty.getDefaultProgress());
            // The same check initData uses, so the bar's visibility after a tap matches what a
            // restart would show for that index.
            boolean canAdjust = FilterHelper.canAdjustFilter(position);
            Log.e(TAG, "onItemClick: canAdjust ="+canAdjust );
            if (canAdjust ) {
                bpv_top_control_layout_beauty_filter.setVisibility(VISIBLE);
            } else {
                bpv_top_control_layout_beauty_filter.setVisibility(INVISIBLE);
            }
            // Like the face beauty handler, this write makes ProgressListener update the matching
            // beautyParam filter entry.
            Atom2Account.getInstance().userInfo.beautyParam.filterPosition = position;
            // Only index 0 switches the camera filter off. Index 1, which also shows the original
            // label, passes true.
            CameraUtils.getInstance().setBeautyFilter(position > 0);
        }
    };

    /**
     * Routes strength changes from one bar to the matching data. The viewId given at construction
     * picks the branch, and an id that matches neither bar leaves everything unchanged.
     */
    private class ProgressListener implements BeautyProgressView.OnBeautyProgressListener {
        private int viewId;

        public ProgressListener(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void onProgress(float progress) {
            if (viewId == R.id.bpv_top_control_layout_beauty_auto) {
                // The adapter's selected index picks the item that is updated, while beautyParam's
                // saved position picks the stored entry. The two writes land on the same index
                // only while those values agree.
                int pos = mBeautyAutoAdapter.getSelectedIndex();
                BeautyRecycleAdapterItem obj = mBeautyAutoAdapter.getItem(pos);
                // The float progress is cast to int, which drops the fraction, so 37.8 becomes 37
                // in both the adapter item and beautyParam.
                obj.setCurrentProgress((int) progress);
                Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition).setCurrentProgress((int) progress);

            } else if (viewId == R.id.bpv_top_control_layout_beauty_filter) {
                int pos = mBeautyFilterAdapter.getSelectedIndex();
                BeautyRecycleAdapterItem obj = mBeautyFilterAdapter.getItem(pos);
                obj.setCurrentProgress((int) progress);
                // The filter entry is chosen by the saved filterPosition, mirroring the face
                // beauty branch above. It relies on the same index pairing that the list builder
                // set up.
                Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(Atom2Account.getInstance().userInfo.beautyParam.filterPosition).setCurrentProgress((int) progress);

            }

        }
    }

    public void setBeautyLayoutLisener(BeautyLayoutLisener beautyLayoutLisener) {
        this.beautyLayoutLisener = beautyLayoutLisener;
    }

    public interface BeautyLayoutLisener {
        void beaturyLayoutShowResetBeautyDialog();

        void onBeautyItemClick(int position);

        void showFilterHint();

        void beaturyLayoutPackUp();
    }

    /**
     * Sets the callback that the face beauty click handler calls for non-zero indexes. Passing
     * null turns that callback off without error.
     */
    public void setOnBeautyListener(OnTopControlLayoutListener onBeautyListener) {
        this.mOnBeautyListener = onBeautyListener;
    }
}
