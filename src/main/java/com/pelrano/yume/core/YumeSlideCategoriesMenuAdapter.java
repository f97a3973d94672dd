/*
 * Builds the filter side menu as one flat list of rows and handles taps on them. The list holds an
 * operations header with three toggle rows, a filters header with hottest, recent and proximity
 * rows, and a categories header with one row per category. Tapping an operation or category row
 * flips it and adds or removes its id in the applied lists the caller passed in, which are changed
 * in place. Filter rows act as one exclusive choice, and every tap is reported to
 * OnCategoriesMenuListener before notifyDataSetChanged. setRequestsAdapter and setOffersAdapter
 * switch between layouts without and with the hottest row, and noHottest records which one is
 * showing so every filter index can be shifted by it.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeCategory;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class YumeSlideCategoriesMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Indexes into menuOptions as built by createOptionsAndIcons: 0 is the operations header, 1 to
     * 3 the operations, 4 the filters header, and 5 to 7 hottest, recent and proximity.
     * RECENT_POSITION and PROXIMITY_POSITION hold only while the hottest row is present; once it
     * is removed, code subtracts noHottest to reach rows 5 and 6.
     */
    public static final int BUY_SELL_POSITION = 3;
    public static final int HOTTEST_POSITION = 5;
    public static final int PROXIMITY_POSITION = 7;
    public static final int RECENT_POSITION = 6;

	/**
	 * Called from onItemClick after the row's state has been updated. Category clicks pass the
	 * index into the categories list, not the menu row. Filter clicks pass the filter now in
	 * force, which is RANDOM_FILTER when a filter has just been turned off.
	 */
	public interface OnCategoriesMenuListener {
		void onCategoryClick(int position, boolean selected);
		void onFilterClick(int filterId);
		void onOperationClick(int operationId, boolean selected);

	}
	/**
	 * Rows in display order. getCount, getItem and getView index straight into it, and the
	 * position constants only hold while its order matches createOptionsAndIcons.
	 */
	private List<CategoryItem> menuOptions;
    private List<YumeCategory> categories;

	public interface CategoryItem {
		boolean isSection();
		boolean isCategory();
	}
	private Context mContext;
	private LayoutInflater mInflater;
    private OnCategoriesMenuListener mListener;
    /**
     * Ids of the operations and categories that are switched on. These are the caller's own list
     * objects, kept in step with row selection by onItemClick.
     */
    private List<Integer> operationsApplied;
    private List<Integer> categoriesApplied;
    /**
     * Selected filter id for the offers layout (with hottest) and for the requests layout
     * (without). Each layout reads and writes only its own value.
     */
    private int gridFilterSelected;
    private int listFilterSelected;

	/**
	 * operApp and cateApp must be non-null because createOptionsAndIcons calls contains on them.
	 * categories may be null, which leaves the categories section with no rows.
	 */
	public YumeSlideCategoriesMenuAdapter(Context context, YumeUser user, OnCategoriesMenuListener listener, List<YumeCategory> categories,
                                          int gridFilterSelected, int listFilterSelected, List<Integer> operApp, List<Integer> cateApp) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
		this.menuOptions = new ArrayList<>();
        this.categories = categories;
        this.gridFilterSelected = gridFilterSelected;
        this.listFilterSelected = listFilterSelected;
        this.operationsApplied = operApp;
        this.categoriesApplied = cateApp;
		this.createOptionsAndIcons();
	}

    /**
     * Initial ticks come from the constructor arguments: an operation row is ticked if its id is
     * in operationsApplied, and a filter row if its id equals gridFilterSelected. The list
     * therefore starts in the offers layout with the hottest row present and noHottest at 0.
     */
    private void createOptionsAndIcons() {
        this.menuOptions.clear();
        this.menuOptions.add(new MenuSection(mContext.getString(R.string.operations)));
        this.menuOptions.add(new MenuOption(mContext.getString(R.string.swap), Utils.SWAP_FILTER, true, operationsApplied.contains(Utils.SWAP_FILTER)));
        this.menuOptions.add(new MenuOption(mContext.getString(R.string.share), Utils.SHARE_FILTER, true, operationsApplied.contains(Utils.SHARE_FILTER)));
        this.menuOptions.add(new MenuOption(mContext.getString(R.string.buy), Utils.BUY_SELL_FILTER, true, operationsApplied.contains(Utils.BUY_SELL_FILTER)));
        this.menuOptions.add(new MenuSection(mContext.getString(R.string.filters)));
        this.menuOptions.add(new MenuOption(mContext.getString(R.string.hottest), Utils.HOTTEST_FILTER, false, gridFilterSelected == Utils.HOTTEST_FILTER));
        this.menuOptions.add(new MenuOption(mContext.getString(R.string.recent), Utils.RECENT_FILTER, false, gridFilterSelected == Utils.RECENT_FILTER));
        this.menuOptions.add(new MenuOption(mContext.getString(R.string.proximity), Utils.PROXIMITY_FILTER, false, gridFilterSelected == Utils.PROXIMITY_FILTER));
        this.menuOptions.add(new MenuSection(mContext.getString(R.string.categories)));

        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                // Each category row keeps its index i into categories. onItemClick uses it to look
                // the category up again, and it is what onCategoryClick receives.
                this.menuOptions.add(new MenuCategory(categories.get(i).getText(), i, categories.get(i).getCategoryId(), categoriesApplied.contains(categories.get(i).getCategoryId())));
            }
        }
    }

    /**
     * 0 while the hottest row is in menuOptions, 1 after setRequestsAdapter has removed it.
     * setNoHottest changes only the flag, not the list, so callers must keep it matching the
     * list's actual contents.
     */
    public int noHottest = 0;

    public int getNoHottest() {
        return noHottest;
    }

    public void setNoHottest(int noHottest) {
        this.noHottest = noHottest;
    }

	@Override
	public int getCount() {
		return this.menuOptions.size();
	}

	@Override
	public CategoryItem getItem(int position) {
		return this.menuOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Switches to the requests layout. The first call drops the hottest row, so recent moves from
     * 6 to 5 and proximity from 7 to 6, which RECENT_POSITION - 1 and PROXIMITY_POSITION - 1 then
     * address; both ticks are reloaded from listFilterSelected. A later call while noHottest is
     * already 1 leaves the rows alone, so the recent row is not removed by mistake.
     */
    public void setRequestsAdapter(){
        ((MenuOption)menuOptions.get(BUY_SELL_POSITION)).nameItem = mContext.getString(R.string.buy);
        if (noHottest == 0){
            this.noHottest = 1;
            menuOptions.remove(HOTTEST_POSITION);
            ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).setSelected(listFilterSelected == Utils.RECENT_FILTER);
            ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).setSelected(listFilterSelected == Utils.PROXIMITY_FILTER);
        }
        notifyDataSetChanged();
    }

    /**
     * Reverse of setRequestsAdapter: it reinserts a new hottest row at index 5, pushing recent and
     * proximity back to 6 and 7, and reloads all three ticks from gridFilterSelected. It is
     * skipped when the row is already present, so hottest is never added twice.
     */
    public void setOffersAdapter() {
        ((MenuOption)menuOptions.get(BUY_SELL_POSITION)).nameItem = mContext.getString(R.string.buy);
        if (noHottest == 1){
            this.noHottest = 0;
            menuOptions.add(HOTTEST_POSITION, new MenuOption(mContext.getString(R.string.hottest), Utils.HOTTEST_FILTER, false, gridFilterSelected == Utils.HOTTEST_FILTER));
            ((MenuOption)menuOptions.get(RECENT_POSITION)).setSelected(gridFilterSelected == Utils.RECENT_FILTER);
            ((MenuOption)menuOptions.get(PROXIMITY_POSITION)).setSelected(gridFilterSelected == Utils.PROXIMITY_FILTER);
        }
        notifyDataSetChanged();
    }

	/**
	 * Inflates a new row on every call and never reuses convertView. Headers get the section
	 * layout, and every other row gets the item layout with a tick image.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		CategoryItem item = this.menuOptions.get(position);
		SlideOptionHolder holder = new SlideOptionHolder();

		if (!item.isSection()) {
			view = this.mInflater.inflate(R.layout.slide_categories_item, parent, false);
			holder.optionName = (TextView) view.findViewById(R.id.slide_menu_option);
			holder.optionButton = (ImageView) view.findViewById(R.id.tic);
		} else {
			view = this.mInflater.inflate(R.layout.slide_section_item, parent, false);
			holder.optionName = (TextView) view.findViewById(R.id.slide_menu_option);
		}
		view.setTag(holder);

		// isSection and isCategory decide which concrete class the item is cast to. MenuOption
		// covers both operation and filter rows.
		if (item.isSection()) {
			holder.optionName.setText(((MenuSection)item).nameItem);
		} else if (item.isCategory()) {
			holder.optionName.setText(((MenuCategory)item).nameItem);
			if (holder.optionButton != null) {
				// The tick is visible only for selected rows; GONE takes it out of the layout
				// instead of leaving blank space.
				holder.optionButton.setVisibility(((MenuCategory)item).isSelected() ? View.VISIBLE : View.GONE);
			} else {
				holder.optionButton = (ImageView) view.findViewById(R.id.tic);
				holder.optionButton.setVisibility(((MenuCategory)item).isSelected() ? View.VISIBLE : View.GONE);
			}

		} else {
			holder.optionName.setText(((MenuOption)item).nameItem);
			if (holder.optionButton != null) {
				holder.optionButton.setVisibility(((MenuOption)item).isSelected() ? View.VISIBLE : View.GONE);
			} else {
				holder.optionButton = (ImageView) view.findViewById(R.id.tic);
				holder.optionButton.setVisibility(((MenuOption)item).isSelected() ? View.VISIBLE : View.GONE);
			}
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Header rows ignore taps. For other rows the model changes first, then the listener is
		// told, then the list redraws.
		if (!menuOptions.get(position).isSection()) {
			if (menuOptions.get(position).isCategory()){
				((MenuCategory)menuOptions.get(position)).selected = ! ((MenuCategory)menuOptions.get(position)).selected;

                if (((MenuCategory)menuOptions.get(position)).selected) {
                    // The contains check stops the id from being added twice if it was already
                    // applied.
                    if (!categoriesApplied.contains(new Integer(categories.get(((MenuCategory)menuOptions.get(position)).position).getCategoryId()))) {
                        categoriesApplied.add(new Integer(categories.get(((MenuCategory)menuOptions.get(position)).position).getCategoryId()));
                    }
                } else {
                    // Boxing the id makes List.remove work by value. A bare int would call
                    // remove(int) and drop whatever element sits at that index instead.
                    categoriesApplied.remove(new Integer(categories.get(((MenuCategory)menuOptions.get(position)).position).getCategoryId()));
                }

                mListener.onCategoryClick(((MenuCategory)menuOptions.get(position)).position, ((MenuCategory)menuOptions.get(position)).selected);

			} else {
				if (((MenuOption)menuOptions.get(position)).isOperation()) {
					((MenuOption)menuOptions.get(position)).selected = ! ((MenuOption)menuOptions.get(position)).selected;

                    if (((MenuOption)menuOptions.get(position)).selected) {
                        if (!operationsApplied.contains(new Integer(((MenuOption)menuOptions.get(position)).optionId))) {
                            operationsApplied.add(new Integer(((MenuOption)menuOptions.get(position)).optionId));
                        }
                    } else {
                        operationsApplied.remove(new Integer(((MenuOption)menuOptions.get(position)).optionId));
                    }

                    mListener.onOperationClick(((MenuOption)menuOptions.get(position)).optionId, ((MenuOption)menuOptions.get(position)).selected);

				} else {
					// Filters behave like radio buttons: tapping the active one clears all ticks
					// and reports RANDOM_FILTER, while tapping another ticks only that row and
					// reports its id. For example, in the offers layout with gridFilterSelected at
					// RECENT_FILTER, tapping row 7 sets it to PROXIMITY_FILTER, ticks row 7,
					// clears rows 5 and 6 and calls onFilterClick(PROXIMITY_FILTER).
					switch (((MenuOption)menuOptions.get(position)).optionId) {
						// Reachable only in the offers layout, because the hottest row exists only
						// while noHottest is 0, so HOTTEST_POSITION is the hottest row here.
						case Utils.HOTTEST_FILTER:
							 if (gridFilterSelected == Utils.HOTTEST_FILTER) {
								 gridFilterSelected = Utils.RANDOM_FILTER;
								 ((MenuOption)menuOptions.get(HOTTEST_POSITION)).selected = false;
								 ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
								 ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                 mListener.onFilterClick(Utils.RANDOM_FILTER);
							 } else {
								 gridFilterSelected = Utils.HOTTEST_FILTER;
                                 ((MenuOption)menuOptions.get(HOTTEST_POSITION)).selected = true;
								 ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
								 ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                 mListener.onFilterClick(Utils.HOTTEST_FILTER);
							 }
							 break;
						case Utils.RECENT_FILTER:
                            if (noHottest == 0){
                                if (gridFilterSelected == Utils.RECENT_FILTER) {
                                    gridFilterSelected = Utils.RANDOM_FILTER;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
                                    ((MenuOption)menuOptions.get(HOTTEST_POSITION)).selected = false;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                    mListener.onFilterClick(Utils.RANDOM_FILTER);
                                }else {
                                    gridFilterSelected = Utils.RECENT_FILTER;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = true;
                                    ((MenuOption)menuOptions.get(HOTTEST_POSITION)).selected = false;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                    mListener.onFilterClick(Utils.RECENT_FILTER);
                                }
                            } else {
                                // In the requests layout index 5 is the recent row, so
                                // HOTTEST_POSITION is not touched and listFilterSelected is
                                // updated instead of gridFilterSelected.
                                if(listFilterSelected == Utils.RECENT_FILTER) {
                                    listFilterSelected = Utils.RANDOM_FILTER;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                    mListener.onFilterClick(Utils.RANDOM_FILTER);
                                }else{
                                    listFilterSelected = Utils.RECENT_FILTER;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = true;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                    mListener.onFilterClick(Utils.RECENT_FILTER);
                                }
                            }
                            break;
						case Utils.PROXIMITY_FILTER:
                            if (noHottest == 0){
                                if (gridFilterSelected == Utils.PROXIMITY_FILTER) {
                                    gridFilterSelected = Utils.RANDOM_FILTER;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
                                    ((MenuOption)menuOptions.get(HOTTEST_POSITION)).selected = false;
                                    mListener.onFilterClick(Utils.RANDOM_FILTER);
                                }else {
                                    gridFilterSelected = Utils.PROXIMITY_FILTER;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = true;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
                                    ((MenuOption)menuOptions.get(HOTTEST_POSITION)).selected = false;
                                    mListener.onFilterClick(Utils.PROXIMITY_FILTER);
                                }
                            } else {
                                if(listFilterSelected == Utils.PROXIMITY_FILTER) {
                                    listFilterSelected = Utils.RANDOM_FILTER;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = false;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
                                    mListener.onFilterClick(Utils.RANDOM_FILTER);
                                }else{
                                    listFilterSelected = Utils.PROXIMITY_FILTER;
                                    ((MenuOption)menuOptions.get(PROXIMITY_POSITION - noHottest)).selected = true;
                                    ((MenuOption)menuOptions.get(RECENT_POSITION - noHottest)).selected = false;
                                    mListener.onFilterClick(Utils.PROXIMITY_FILTER);
                                }
                            }
                            break;
					}
				}
			}
			// Runs for every non-header tap so the changed ticks are redrawn.
			notifyDataSetChanged();
		}
	}

	/**
	 * Defines a category item
	 */
	public class MenuCategory implements CategoryItem {

		String nameItem;
		boolean selected;
		int categoryId;
        /**
         * Index into the adapter's categories list, not the row's place in menuOptions. For
         * example, the first category has position 0, while its row is 9 in the offers layout and
         * 8 in the requests layout.
         */
        int position;

		public MenuCategory(String name, int pos, int catId, boolean isSelected) {
			nameItem = name;
			selected = isSelected;
            position = pos;
			categoryId = catId;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean s) {
			selected = s;
		}

		@Override
		public boolean isSection() {
			return false;
		}

		@Override
		public boolean isCategory() {
			return true;
		}
	}

	/**
	 * Defines a filter or operation item
	 */
	public class MenuOption implements CategoryItem {

		String nameItem;
		boolean selected;
		int optionId;
		/**
		 * True for the swap, share and buy rows and false for the three filter rows. onItemClick
		 * uses it to choose a toggle or the exclusive filter behaviour.
		 */
		boolean operation;

		public MenuOption(String name, int id, boolean op, boolean isSelected) {
			nameItem = name;
			selected = isSelected;
			optionId = id;
			operation = op;
		}

		public boolean isOperation() {
			return operation;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean s) {
			selected = s;
		}

		@Override
		public boolean isSection() {
			return false;
		}

		@Override
		public boolean isCategory() {
			return false;
		}

	}

	/**
	 * Defines a section item
	 */
	public class MenuSection implements CategoryItem {

		String nameItem;

		public MenuSection(String name) {
			nameItem = name;
		}

		@Override
		public boolean isSection() {
			return true;
		}

		@Override
		public boolean isCategory() {
			return false;
		}
	}

	/**
	 * Holder for an option row
	 */
	static class SlideOptionHolder {
		TextView optionName;
		ImageView optionButton;
	}

	static class SlideSectionHolder {
		TextView optionName;
	}

}
