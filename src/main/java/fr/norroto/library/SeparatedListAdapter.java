/*
 * Flattens several adapters into one list in which each section gives one header row followed by
 * its own rows. A flat position is resolved by walking the sections in insertion order and
 * subtracting each section's count plus one for its header. getItemSectionId and getRelativeItemId
 * do that walk, and getItem, isEnabled, getItemViewType and getView each use them to tell a header
 * from a row first. View type 0 is the header, and each section's own types are shifted past those
 * of the sections before it.
 */
package fr.norroto.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List made of sections, each one a header row (layout list_header) followed by the rows of its
 * adapter. Header rows cannot be clicked. Item ids are the flat positions, headers included.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final LayoutInflater m_Inflater;
	/**
	 * Parallel to m_Sections: index i of one belongs with index i of the other, which holds
	 * because addSection appends to both.
	 */
	private final List<String> m_Headers = new ArrayList<String>();
	private final List<Adapter> m_Sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		m_Inflater = LayoutInflater.from(context);
	}

	public void addSection(String section, Adapter adapter) {
		m_Headers.add(section);
		m_Sections.add(adapter);
	}

	/**
	 * @return index of the section holding this position, in addSection order.
	 */
	public int getItemSectionId(int position) {
		// Example with sections of 2 and 3 rows, which take flat positions 0..2 and 3..6: position
		// 4 fails 4 < 3, becomes 1, then 1 < 4 gives section 1. A position past the end gives -1.
		for (int i = 0; i < m_Sections.size(); i++) {
			int size = m_Sections.get(i).getCount() + 1;
			if (position < size) {
				return i;
			}
			position -= size;
		}
		return -1;
	}

	/**
	 * @return index of the row within its section, -1 for a header.
	 */
	public int getRelativeItemId(int position) {
		for (Adapter adapter : m_Sections) {
			int size = adapter.getCount() + 1;
			if (position < size) {
				// Minus one skips the header, so local position 0 gives -1 and the section's first
				// row gives 0.
				return position - 1;
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : m_Sections) {
			count += adapter.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int row = getRelativeItemId(position);
		// A header's item is its title string; a row's item comes from its own adapter at the
		// local index.
		return row < 0 ? m_Headers.get(getItemSectionId(position)) : m_Sections.get(getItemSectionId(position)).getItem(row);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the header type, which all sections share.
		int count = 1;
		for (Adapter adapter : m_Sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int section = getItemSectionId(position);
		int row = getRelativeItemId(position);
		if (row < 0) {
			return TYPE_HEADER;
		}
		// Example: if section 0 has 2 view types, type 0 of section 1 becomes 1 + 2 + 0 = 3, so no
		// two sections share a type number.
		int type = 1;
		for (int i = 0; i < section; i++) {
			type += m_Sections.get(i).getViewTypeCount();
		}
		return type + m_Sections.get(section).getItemViewType(row);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getRelativeItemId(position) >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getItemSectionId(position);
		int row = getRelativeItemId(position);
		if (row < 0) {
			// The list recycles views by type, so a non-null convertView here is an earlier header
			// view and only its title needs setting.
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.list_header, parent, false);
			}
			((TextView) convertView.findViewById(R.id.list_header_title)).setText(m_Headers.get(section));
			return convertView;
		}
		// Rows pass their local index, so each section adapter sees its own positions from 0.
		return m_Sections.get(section).getView(row, convertView, parent);
	}
}
