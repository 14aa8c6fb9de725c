package com.acme.timebox.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree shown by AndroidTreeView: a value, its children and the view holder that
 * draws it. Used for the city tree and for the album's day tree.
 */
public class TreeNode {

	private final Object mValue;
	private TreeNode mParent;
	private final List<TreeNode> mChildren = new ArrayList<TreeNode>();
	private BaseNodeViewHolder mViewHolder;
	private boolean mExpanded;

	public TreeNode(Object value) {
		mValue = value;
	}

	public static TreeNode root() {
		return new TreeNode(null);
	}

	void addChild(TreeNode child) {
		child.mParent = this;
		mChildren.add(child);
	}

	public List<TreeNode> getChildren() {
		return mChildren;
	}

	public int size() {
		return mChildren.size();
	}

	public TreeNode getParent() {
		return mParent;
	}

	public Object getValue() {
		return mValue;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}

	public TreeNode setViewHolder(BaseNodeViewHolder viewHolder) {
		mViewHolder = viewHolder;
		if (viewHolder != null) {
			viewHolder.mNode = this;
		}
		return this;
	}

	public BaseNodeViewHolder getViewHolder() {
		return mViewHolder;
	}

	public interface TreeNodeClickListener {
		void onClick(TreeNode node, Object value);
	}

	/**
	 * Draws one node. getView() wraps the node's own view (createNodeView) above a vertical
	 * container that holds the children's views while the node is expanded.
	 */
	public static abstract class BaseNodeViewHolder<E> {
		protected Context context;
		TreeNode mNode;
		int mContainerPaddingLeft;
		private View mView;
		private ViewGroup mNodeItems;

		public BaseNodeViewHolder(Context context) {
			this.context = context;
		}

		public View getView() {
			if (mView == null) {
				LinearLayout wrapper = new LinearLayout(context);
				wrapper.setOrientation(LinearLayout.VERTICAL);
				@SuppressWarnings("unchecked")
				View nodeView = createNodeView(mNode, (E) mNode.getValue());
				if (nodeView != null) {
					wrapper.addView(nodeView);
				}
				LinearLayout items = new LinearLayout(context);
				items.setOrientation(LinearLayout.VERTICAL);
				items.setPadding(mContainerPaddingLeft, 0, 0, 0);
				items.setVisibility(View.GONE);
				wrapper.addView(items, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				mNodeItems = items;
				mView = wrapper;
			}
			return mView;
		}

		ViewGroup getNodeItemsView() {
			getView();
			return mNodeItems;
		}

		public abstract View createNodeView(TreeNode node, E value);

		/** Called with true when the node is expanded and false when it is collapsed. */
		public void toggle(boolean active) {
		}

		/** Hook for showing a node as the selected one. */
		public void singleCheck(boolean active) {
		}

		/** Hook for showing a node as the expanded one. */
		public void singleExpand(boolean active) {
		}
	}
}
