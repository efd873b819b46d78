/*
 * Turns a list of IO objects into list rows of four kinds: a label, a button, an on/off switch or
 * a bulb image. The kind is chosen from bit flags in each item's type value. getItemViewType
 * decides the kind, and getView inflates or recycles the matching layout, caching its child views
 * in a ViewHolder stored as the row's tag. Button and switch rows write back into their IO item by
 * setting its set-value and raising its set-value flag.
 */
package fr.norroto.library;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fr.norroto.library.device.IO;

import java.util.ArrayList;

/**
 * Class IOAdapter
 * <p/>
 * Adapter to make IO List view.
 * <p/>
 */
public class IOAdapter extends ArrayAdapter<IO> {
    /**
     * Row kinds; each value must stay within 0 to getViewTypeCount() - 1, as ListView requires.
     */
    private final int VIEW_TYPE_LABEL = 0;
    private final int VIEW_TYPE_BUTTON = 1;
    private final int VIEW_TYPE_SWITCH = 2;
    private final int VIEW_TYPE_IMAGE = 3;

	/**
	 * Same list that is passed to the superclass; rows read it directly by position.
	 */
	private ArrayList<IO> mList;
	private LayoutInflater mInflater;

	public IOAdapter(Context context, int resource, ArrayList<IO> list) {
		super(context, resource, list);
		mList = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getViewTypeCount() {
		// Matches the four VIEW_TYPE constants; ListView keeps a separate recycle pool for each
		// type.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		final IO io = mList.get(position);

	    // The decision uses three flag bits. With DIRECTION and TYPE both clear, the row is a
	    // switch when LOGIC_INPUT_STABLE_STATE is clear and a button when it is set. With
	    // DIRECTION set and TYPE clear, it is an image, and with TYPE set it is a label whatever
	    // DIRECTION is. Example: a type with only the DIRECTION bit set yields VIEW_TYPE_IMAGE.
	    if ((io.getM_Type() & IO.DIRECTION) == 0){
            if((io.getM_Type() & IO.TYPE) == 0){
                if((io.getM_Type() & IO.LOGIC_INPUT_STABLE_STATE) == 0){
                    return VIEW_TYPE_SWITCH;
                }
                else{
                    return VIEW_TYPE_BUTTON;
                }
	        }
	        else{
                return VIEW_TYPE_LABEL;
	        }
		}
		else {
	        if((io.getM_Type() & IO.TYPE) == 0){
                return VIEW_TYPE_IMAGE;
	        }
	        else{
	        	return VIEW_TYPE_LABEL;
	        }
		}
	}

	@Override
	public View getView(final int position,
	                    View convertView,
	                    ViewGroup parent) {

		final ViewHolder holder;
		final int type = getItemViewType(position);

	    // A non-null convertView comes from the pool for this same type, so its tag is a
	    // ViewHolder built for this layout.
	    switch (type) {
		    case VIEW_TYPE_LABEL: {
			    if (convertView == null) {
				    convertView = mInflater.inflate(R.layout.list_label, parent, false);
				    holder = new ViewHolder();
				    holder.textView = (TextView) convertView.findViewById(R.id.list_label_labelLeft);
				    holder.textView2 = (TextView) convertView.findViewById(R.id.list_label_labelRight);

					convertView.setTag(holder);
			    }
			    else{
				    holder = (ViewHolder) convertView.getTag();
			    }

			    final IO io = mList.get(position);
                holder.textView.setText(io.getM_Name());
                break;
		    }
		    case VIEW_TYPE_BUTTON: {
			    if (convertView == null) {
				    convertView = mInflater.inflate(R.layout.list_button, parent, false);
				    holder = new ViewHolder();
				    holder.textView = (TextView) convertView.findViewById(R.id.list_button_label);
				    holder.button = (Button) convertView.findViewById(R.id.list_button_button);

					convertView.setTag(holder);
			    }
			    else{
				    holder = (ViewHolder) convertView.getTag();
			    }

			    final IO io = mList.get(position);
			    holder.textView.setText(io.getM_Name());

                // The button caption depends on LOGIC_NORMAL_STATE: "O" when the bit is clear, "|"
                // when it is set.
                holder.button.setText((io.getM_Type() & IO.LOGIC_NORMAL_STATE) == 0 ? "O" : "|");

			    // The listener is replaced on every bind, so a recycled row acts on the item it
			    // now shows; each press requests value 1.
			    holder.button.setOnClickListener(new View.OnClickListener() {

				    @Override
				    public void onClick(View v) {
						io.setM_SetValue(1L);
						io.setM_f_SetValue(true);
				    }
			    });
			    break;
		    }
		    case VIEW_TYPE_SWITCH: {
			    if (convertView == null) {
				    convertView = mInflater.inflate(R.layout.list_switch, parent, false);
				    holder = new ViewHolder();
				    holder.textView = (TextView) convertView.findViewById(R.id.list_switch_label);
			        // Before Ice Cream Sandwich the view is cast to CheckBox, otherwise to Switch.
			        // Both are CompoundButtons, so the code below handles either.
			        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					    holder.compoundButton = (CheckBox) convertView.findViewById(R.id.list_switch_switch);
			        }
			        else{
					    holder.compoundButton = (Switch) convertView.findViewById(R.id.list_switch_switch);
			        }

					convertView.setTag(holder);
			    }
			    else{
				    holder = (ViewHolder) convertView.getTag();
			    }

			    final IO io = mList.get(position);
			    holder.textView.setText(io.getM_Name());

			    // Detach the listener so that recycling the view does not trigger a value change
			    holder.compoundButton.setOnCheckedChangeListener(null);
                // Any positive value shows as checked; zero or a negative value shows as
                // unchecked.
                holder.compoundButton.setChecked((io.getM_Value() > 0) ? true : false);
			    holder.compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						io.setM_SetValue(isChecked ? 1 : 0);
						io.setM_f_SetValue(true);

				    }
			    });
			    break;
		    }
		    case VIEW_TYPE_IMAGE: {
			    if (convertView == null) {
				    convertView = mInflater.inflate(R.layout.list_image, parent, false);
				    holder = new ViewHolder();
				    holder.textView = (TextView) convertView.findViewById(R.id.list_image_label);
			        holder.imageView = (ImageView) convertView.findViewById(R.id.list_image_image);

					convertView.setTag(holder);
			    }
			    else{
				    holder = (ViewHolder) convertView.getTag();
			    }

			    final IO io = mList.get(position);
			    holder.textView.setText(io.getM_Name());
                // An item whose status is false gets the undefined bulb whatever its value.
                // Otherwise a value of zero shows the unlit bulb and any other value the lit one.
                if(io.getM_Status() == false){
			        holder.imageView.setImageResource(R.drawable.lightbulb_undef);
                }
			    else if(io.getM_Value() == 0){
			    	holder.imageView.setImageResource(R.drawable.lightbulb);
			    }
			    else{
			        holder.imageView.setImageResource(R.drawable.lightbulb_on);
			    }
			    break;
		    }
        }
		return convertView;
	}

	/**
	 * Only the fields used by a row's type are filled; the rest stay null.
	 */
	static class ViewHolder {
		Button button;
		TextView textView;
        TextView textView2;
		CompoundButton compoundButton;
		ImageView imageView;
	}

	@Override
	public int getCount() {
		// A null list reports no rows.
		return null == mList ? 0 : mList.size();
	}

}
