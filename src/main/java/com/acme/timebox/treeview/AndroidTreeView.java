/*
 * Turns a TreeNode tree into nested views. Each node's holder gives a vertical wrapper with the
 * node's row on top and a container for its children below. getView() gives the root a holder with
 * no row, wraps its container in a ScrollView and expands the root, which builds every branch
 * already marked expanded. Expanding refills a container from the children; collapsing only hides
 * it, so the children's expanded flags survive.
 */
package com.acme.timebox.treeview;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Builds the views of a TreeNode tree (it is not a View itself: getView() is added to a layout).
 * Nodes without their own holder get an instance of the default holder class; a tap on a node's
 * row calls the default click listener and expands or collapses it.
 */
public class AndroidTreeView {

	private final Context mContext;
	private final TreeNode mRoot;
	private boolean mUseDefaultAnimation;
	private int mDefaultContainerStyle;
	private Class<? extends TreeNode.BaseNodeViewHolder> mDefaultViewHolderClass;
	private TreeNode.TreeNodeClickListener mDefaultNodeClickListener;

	public AndroidTreeView(Context context, TreeNode root) {
		mContext = context;
		mRoot = root;
	}

	public void setDefaultAnimation(boolean defaultAnimation) {
		mUseDefaultAnimation = defaultAnimation;
	}

	/** Only the style's android:paddingLeft is used: it indents each level of children. */
	public void setDefaultContainerStyle(int style) {
		mDefaultContainerStyle = style;
	}

	public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
		mDefaultViewHolderClass = viewHolder;
	}

	public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
		mDefaultNodeClickListener = listener;
	}

	public View getView() {
		// Each call installs a new root holder, so the wrapper and container built below are new
		// too.
		mRoot.setViewHolder(new TreeNode.BaseNodeViewHolder<Object>(mContext) {
			@Override
			public View createNodeView(TreeNode node, Object value) {
				return null;
			}
		});
		ScrollView scrollView = new ScrollView(mContext);
		// With no row, the root wrapper holds just its container, so top-level nodes show without
		// a parent row.
		scrollView.addView(mRoot.getViewHolder().getView());
		expandNode(mRoot);
		return scrollView;
	}

	/** Adds the node under parent; its view is created at once and shown if parent is expanded. */
	public void addNode(TreeNode parent, TreeNode nodeToAdd) {
		parent.addChild(nodeToAdd);
		// The holder is made now even under a collapsed parent, so the default class and indent
		// apply from the start.
		getViewHolderForNode(nodeToAdd);
		if (parent.isExpanded() && parent.getViewHolder() != null) {
			addNodeView(parent.getViewHolder().getNodeItemsView(), nodeToAdd);
		}
	}

	public void expandNode(TreeNode node) {
		TreeNode.BaseNodeViewHolder holder = getViewHolderForNode(node);
		ViewGroup items = holder.getNodeItemsView();
		if (mUseDefaultAnimation && items.getLayoutTransition() == null) {
			items.setLayoutTransition(new LayoutTransition());
		}
		// Cleared first so repeated expands never add a child's view twice.
		items.removeAllViews();
		node.setExpanded(true);
		holder.toggle(true);
		for (TreeNode child : node.getChildren()) {
			addNodeView(items, child);
			// Children left expanded are rebuilt recursively, so a reopened branch shows its old
			// depth.
			if (child.isExpanded()) {
				expandNode(child);
			}
		}
		items.setVisibility(View.VISIBLE);
	}

	public void collapseNode(TreeNode node) {
		TreeNode.BaseNodeViewHolder holder = getViewHolderForNode(node);
		node.setExpanded(false);
		holder.toggle(false);
		// GONE takes the rows out of layout; they stay attached until the next expandNode clears
		// them.
		holder.getNodeItemsView().setVisibility(View.GONE);
	}

	private void addNodeView(ViewGroup container, final TreeNode node) {
		View view = getViewHolderForNode(node).getView();
		// Adding a view that still has a parent throws IllegalStateException, so it is detached
		// first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		View nodeView = ((ViewGroup) view).getChildAt(0);
		// Child 0 is the node's row, or its children container when createNodeView returned null;
		// only a real row gets the click handler.
		if (nodeView != null && nodeView != node.getViewHolder().getNodeItemsView()) {
			nodeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before the state flips, so isExpanded() still gives the
					// old state.
					if (mDefaultNodeClickListener != null) {
						mDefaultNodeClickListener.onClick(node, node.getValue());
					}
					if (node.isExpanded()) {
						collapseNode(node);
					} else {
						expandNode(node);
					}
				}
			});
		}
	}

	private TreeNode.BaseNodeViewHolder getViewHolderForNode(TreeNode node) {
		TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
		if (holder == null) {
			try {
				// Needs setDefaultViewHolder first and a public constructor taking only a Context;
				// any failure, a null class included, becomes this RuntimeException.
				holder = mDefaultViewHolderClass.getConstructor(Context.class).newInstance(mContext);
			} catch (Exception e) {
				throw new RuntimeException("Could not instantiate " + mDefaultViewHolderClass, e);
			}
			node.setViewHolder(holder);
			// Read only for holders made here, before their view exists; with paddingLeft 20px,
			// top-level rows sit at 0, their children at 20px and grandchildren at 40px.
			if (mDefaultContainerStyle != 0) {
				TypedArray a = mContext.obtainStyledAttributes(mDefaultContainerStyle,
						new int[] { android.R.attr.paddingLeft });
				holder.mContainerPaddingLeft = a.getDimensionPixelSize(0, 0);
				a.recycle();
			}
		}
		return holder;
	}
}
