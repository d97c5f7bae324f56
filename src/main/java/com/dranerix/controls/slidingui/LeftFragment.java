/*
 * Builds the left-panel menu as a list of eleven icon-and-label rows, binds them to a
 * SlideItemAdapter and reports row clicks to an optional listener with the row's label and
 * position. initView runs from onCreateView and finishes by passing the adapter to the init
 * listener. That listener is read only at that point, so it must be registered before the
 * fragment's view is created. The select-changed listener is read on each click, so it can be set
 * at any time.
 */
package com.dranerix.controls.slidingui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranerix.genshu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeftFragment extends Fragment {
    private ListView lstLeftMenu;
    private String[] mSlideItemText;
    private int[] mSlideItemIcon;
    private SlideItemAdapter mSimpleAdapter;
    /**
     * Never read or written in this file.
     */
    private List<List<Map<String, Object>>> mChild = new ArrayList<List<Map<String, Object>>>();

    private OnMenuItemInitListener menuItemInitListener = null;
    /**
     * Hook that receives the freshly built adapter once per view creation, for example to
     * preselect a row.
     */
    public interface OnMenuItemInitListener {
        void menuItemInit(SlideItemAdapter imageListAdapter);
    }

    private OnMenuItemSelectChangedListener menuItemSelectChangedListener = null;
    /**
     * Receives the clicked row's label and its zero-based position.
     */
    public interface OnMenuItemSelectChangedListener {
        void menuItemSelectChanged(String sName, int intPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_leftpanel_fragment, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView(View view) {
        // Icons and labels are paired by index, and the row loop walks the icon array. The label
        // array must therefore be at least as long as this one.
        mSlideItemIcon = new int[] { R.drawable.slide_leftpanel_item_ico1, R.drawable.slide_leftpanel_item_ico2,
                R.drawable.slide_leftpanel_item_ico3, R.drawable.slide_leftpanel_item_ico4,
                R.drawable.slide_leftpanel_item_ico5, R.drawable.slide_leftpanel_item_ico6,
                R.drawable.slide_leftpanel_item_ico7, R.drawable.slide_leftpanel_item_ico8,
                R.drawable.slide_leftpanel_item_ico9, R.drawable.slide_leftpanel_item_ico10,
                R.drawable.slide_leftpanel_item_ico11
                };
        mSlideItemText = new String[] {
                getString(R.string.cloud_chart_category_1), getString(R.string.cloud_chart_category_2),
                getString(R.string.cloud_chart_category_3), getString(R.string.cloud_chart_category_4),
                getString(R.string.cloud_chart_category_5), getString(R.string.cloud_chart_category_6),
                getString(R.string.cloud_chart_category_7), getString(R.string.cloud_chart_category_8),
                getString(R.string.cloud_chart_category_9), getString(R.string.cloud_chart_category_10),
                getString(R.string.cloud_chart_category_11)
        };


        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < mSlideItemIcon.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", mSlideItemIcon[i]);
            map.put("ItemText", mSlideItemText[i]);
            listItem.add(map);
        }

        // The key array and the view-id array are paired by index: "ItemImage" goes to the icon
        // view and "ItemText" to the label view.
        mSimpleAdapter = new SlideItemAdapter(getActivity().getBaseContext(), listItem,
                R.layout.control_leftpanel_listitem, new String[] {"ItemImage","ItemText"},
                new int[] {R.id.imgLeftPanelIcon,R.id.txtLeftPanelText});


        lstLeftMenu = (ListView)view.findViewById(R.id.lstLeftPanel);
        lstLeftMenu.setAdapter(mSimpleAdapter);

        lstLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the already selected row does nothing, except position 10, the eleventh
                // row, which fires on every click. With row 3 selected, clicking 3 is ignored,
                // clicking 5 fires, and clicking 10 twice fires twice.
                if(mSimpleAdapter.getSelectItemIndex() != position || position == 10) {
                    // The selection is stored before the listener runs, so the listener sees the
                    // new index on the adapter.
                    mSimpleAdapter.setSelectItemIndex(position);
                    ListView lv = (ListView) parent;
                    // The cast depends on the adapter handing back the HashMap rows built in the
                    // loop above.
                    HashMap<String, Object> lstItem = (HashMap<String, Object>) lv.getItemAtPosition(position);
                    if(menuItemSelectChangedListener != null && lstItem != null) {
                        menuItemSelectChangedListener.menuItemSelectChanged(lstItem.get("ItemText").toString(), position);
                    }
                }
            }
        });

        // Runs after the adapter is attached to the list, so the listener can act on a live
        // adapter.
        if (menuItemInitListener != null)
            menuItemInitListener.menuItemInit(mSimpleAdapter);
    }

    public void setOnMenuItemInitListener(OnMenuItemInitListener onMenuItemInitListener) {
        menuItemInitListener = onMenuItemInitListener;
    }

    public void setOnMenuItemSelectChangedListener(OnMenuItemSelectChangedListener onMenuItemSelectChangedListener) {
        menuItemSelectChangedListener = onMenuItemSelectChangedListener;
    }

}
