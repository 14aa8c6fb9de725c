/*
 * Shows a lazily loaded tree of cities and returns the one the user picks. onCreate builds an
 * AndroidTreeView on an empty root. init resets the shared GetCitiesManager, registers the
 * response listener and starts the first request. Each response adds its cities under the root or
 * under the node whose city id equals their parent id. Clicking a node that has no children points
 * the manager's request at that city and starts it again, so the same listener grows the tree
 * level by level. The clicked node is kept in mSelectedNode and read by getDataCity, and
 * OnGetCitiesListener lets the parent show or hide its wait view.
 */
package com.acme.timebox.plan.place;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.protocol.manager.GetCitiesManager;
import com.acme.timebox.protocol.request.DataCityListResponse;
import com.acme.timebox.protocol.request.GetCityRequest;
import com.acme.timebox.treeview.AndroidTreeView;
import com.acme.timebox.treeview.TreeNode;
import com.acme.timebox.utils.ToastUtil;

import java.util.ArrayList;

public class GetCitiesFragment extends Fragment {

    /**
     * Receives the wait on/off signals. It is cleared in onDetach, and every use checks it for
     * null, so no callback reaches a detached parent.
     */
    private OnGetCitiesListener mListener;

    private TreeNode mRootNode;
    private AndroidTreeView mTreeView;

    /**
     * The node last clicked, through the tree or through a row's place button. It is null until
     * the first click, and getDataCity then returns null.
     */
    private TreeNode mSelectedNode;

    public void setListener(OnGetCitiesListener listener) {
        mListener = listener;
    }

    public GetCitiesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tree is built here, before onCreateView, because onCreateView adds
        // mTreeView.getView() to the layout's container. Every node created later uses
        // GetCitiesTreeItemHolder for its row and nodeClickListener for its clicks.
        mRootNode = TreeNode.root();
        mTreeView = new AndroidTreeView(getActivity(), mRootNode);
        mTreeView.setDefaultAnimation(false);
        mTreeView.setDefaultContainerStyle(R.style.TreeNodeStyle);
        mTreeView.setDefaultViewHolder(GetCitiesTreeItemHolder.class);
        mTreeView.setDefaultNodeClickListener(nodeClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_get_cities, container, false);

        ViewGroup containerView = (ViewGroup) view.findViewById(R.id.container);
        containerView.addView(mTreeView.getView());
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs only once the activity exists, because the listener it registers calls
        // getView() to toggle the empty view.
        init();
    }

    /**
     * Moves the selection to the clicked node and asks for its children if it has none yet. The
     * previous node is unchecked first, so at most one row is checked. The new node is checked
     * only when its city's allow_select value is "1". Loading depends on an empty child list, so a
     * city whose request added nothing is requested again on every click.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            GetCitiesTreeItemHolder.CityTreeItem item = (GetCitiesTreeItemHolder.CityTreeItem) value;

            if (mSelectedNode != null) {
                GetCitiesTreeItemHolder.CityTreeItem value1 = (GetCitiesTreeItemHolder.CityTreeItem) mSelectedNode.getValue();
                mSelectedNode.getViewHolder().singleCheck(false);
            }

            mSelectedNode = node;
            if ("1".equals(item.city.getAllow_select()))
                mSelectedNode.getViewHolder().singleCheck(true);

            // Load the children of a node that has none yet
            if (node.getChildren().size() == 0) {
                if (mListener != null)
                    mListener.onShowWait(true);
                // The manager holds a single request object. Setting its pid to the clicked city
                // id before start() makes the next response carry that city's children, which
                // init's listener attaches under it.
                GetCityRequest req = GetCitiesManager.getInstance().getGetCityRequest();
                req.setPid(item.city.getCityid());
                GetCitiesManager.getInstance().start();
            }
        }
    };

    /**
     * Resets the manager, installs the listener that turns responses into tree nodes, and only
     * then starts the first request, so the first response is handled here. The listener hides the
     * wait view after every response, whether it succeeded or failed.
     */
    private void init() {
        GetCitiesManager.getInstance().reset();
        GetCitiesManager.getInstance().setListener(new GetCitiesManager.OnCityManagerListener() {
            @Override
            public void onUpdate(int stateCode, Object... data) {
                if (200 == stateCode) {
                    DataCityListResponse res = (DataCityListResponse) data[0];
                    GetCityRequest request = (GetCityRequest) data[1];
                    // Only a status of "0" is processed; any other status shows the response
                    // message in a toast. A null city list shows the empty view instead.
                    if ("0".equals(res.getStatus())) {
                        ArrayList<DataCity> list = res.getCities();
                        if (list != null) {
                            if (getView() != null)
                                getView().findViewById(R.id.plan_list_empty).setVisibility(View.GONE);

                            for (DataCity dc : list) {
                                TreeNode tn = new TreeNode(new GetCitiesTreeItemHolder.CityTreeItem(dc));
                                // A city with a parent id goes under the node whose city id
                                // matches it; a city already in the tree is skipped.
                                if (TextUtils.isEmpty(dc.getCitypid()))
                                    mTreeView.addNode(mRootNode, tn);
                                else {
                                    // findCityNode searches the whole tree, so a parent at any
                                    // depth is found. A city whose parent is not yet in the tree
                                    // is not added.
                                    TreeNode parent = findCityNode(mRootNode, dc.getCitypid());
                                    if (parent != null) {
                                        // The duplicate check looks only inside the parent's
                                        // subtree.
                                        if (findCityNode(parent, String.valueOf(dc.getCityid())) != null)
                                            continue;
                                        mTreeView.addNode(parent, tn);

                                        // The parent row's tag is set to the new node, and its
                                        // sub-count label is overwritten with the response's total
                                        // count. When one response holds several children, each
                                        // pass writes the same total.
                                        View v = parent.getViewHolder().getView();
                                        v.setTag(tn);
                                        TextView tv = (TextView) v.findViewById(R.id.place_item_sub_count);
                                        if (tv != null)
                                            tv.setText(String.valueOf(res.getTotalcount()));
                                    }
                                }

                                // The place button on each row returns that row's city at once
                                // through mPlanItemSelected. The tag carries the node, so the
                                // shared listener knows which row was pressed.
                                View v = tn.getViewHolder().getView().findViewById(R.id.action_place);
                                v.setOnClickListener(mPlanItemSelected);
                                v.setTag(tn);

                                // If a row has no place_item_new_check view, the exception is
                                // caught here: only a stack trace is printed, and the loop goes on
                                // with the next city.
                                try {
                                    v = tn.getViewHolder().getView().findViewById(R.id.place_item_new_check);
                                    v.setOnClickListener(mPlanItemExtand);
                                    v.setTag(tn);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            if (getView() != null)
                                getView().findViewById(R.id.plan_list_empty).setVisibility(View.VISIBLE);
                        }

                    } else {
                        ToastUtil.show(TimeBoxApplication.getInstance(), "get cities state:" + res.getMsg());
                    }
                } else {
                    ToastUtil.show(TimeBoxApplication.getInstance(), "get cities state:" + stateCode);
                }

                if (mListener != null)
                    mListener.onShowWait(false);
            }
        });

        GetCitiesManager.getInstance().start();
    }

    /**
     * Depth-first search below parent, not counting parent itself. It compares cityId with each
     * node's city id converted to a string and returns the first match, or null. Example: with
     * root → A(1) → B(7), findCityNode(root, "7") checks A, then searches inside A and returns B.
     */
    private TreeNode findCityNode(TreeNode parent, String cityId) {
        for (TreeNode child : parent.getChildren()) {
            GetCitiesTreeItemHolder.CityTreeItem item = (GetCitiesTreeItemHolder.CityTreeItem) child.getValue();
            if (cityId.equals(String.valueOf(item.city.getCityid())))
                return child;
            TreeNode found = findCityNode(child, cityId);
            if (found != null)
                return found;
        }
        return null;
    }

    public void onButtonPressed() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnGetCitiesListener {
        void onShowWait(boolean show);
    }

    /**
     * Returns the selected node's city, or null if nothing has been clicked. SearchPlaceFragment's
     * OK button and mPlanItemSelected both read it.
     */
    public DataCity getDataCity() {
        DataCity city;
        if (mSelectedNode == null) {
            city = null;
        } else {
            GetCitiesTreeItemHolder.CityTreeItem item = (GetCitiesTreeItemHolder.CityTreeItem) mSelectedNode.getValue();
            city = item.city;
        }
        return city;
    }

    /**
     * Expand toggle: flips the node between expanded and collapsed, then runs the same logic as a
     * tree click. Pressing it therefore also selects the node and loads its children the first
     * time.
     */
    private View.OnClickListener mPlanItemExtand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TreeNode tn = (TreeNode) v.getTag();
            if (tn.isExpanded()) {
                mTreeView.collapseNode(tn);
            } else {
                mTreeView.expandNode(tn);
            }

            nodeClickListener.onClick(tn, tn.getValue());
        }
    };

    /**
     * Selects the row's node, then finishes the activity with RESULT_OK and that city under the
     * "datacity" extra, without going through the OK button.
     */
    private View.OnClickListener mPlanItemSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TreeNode tn = (TreeNode) v.getTag();
            mSelectedNode = tn;

            Intent intent = new Intent();
            intent.putExtra("datacity", getDataCity());

            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };
}
