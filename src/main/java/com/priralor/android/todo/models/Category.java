/*
 * Holds one task category's color, label, position and flags, maps them to storage columns through
 * Cupboard annotations and carries them across Android parcels. Every constructor, the parcel
 * reader and copy go through init, which sets the ids through the inherited init before the
 * remaining fields. The Storable methods put and update stamp lastChanged with the current time,
 * and update also adjusts the ContentValues passed in. Equality leaves out globalId and
 * lastChanged and compares ids only when both sides have one.
 */
package com.priralor.android.todo.models;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.outlooksyncm.EPIMGlobalObject;
import com.priralor.android.outlooksyncm.Storable;

import java.util.Date;

import nl.qbusict.cupboard.annotation.Column;

public class Category extends EPIMGlobalObject implements Parcelable, Storable
{
    @Column("color")
    private int color;

    @Column("text")
    private String text;

    /**
     * Stored in the position column, but update removes the position key from its values.
     */
    @Column("position")
    private int index;

    @Column("deleted")
    private boolean deleted;

    @Column("read_only")
    private boolean readOnly;
    
    @Column("show_task_todo")
    private boolean showCategoryTaskInToDo;

    /**
     * Milliseconds since the epoch; 0 until set, then reset to the current time by put and update.
     */
    @Column("last_changed")
    private long lastChanged;

    public static final Creator<Category> CREATOR = new Creator<Category>()
    {
        @Override
        public Category createFromParcel(Parcel source)
        {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size)
        {
            return new Category[size];
        }
    };


    public Category()
    {
        // Defaults are no ids, color 0, empty text, not deleted, writable, shown in to-do,
        // lastChanged 0 and index 0.
        init(null, null, 0, "", false, false, true, 0l, 0);
    }

    public Category(Long _id, Long _globalId)
    {
        init(_id, _globalId, 0, "", false, false, true, 0L, 0);
    }

    public Category(Long _id, Long _globalId, int _color, String _text, 
    		boolean _deleted, boolean _readOnly, boolean _showCategoryTaskInToDo, long _lastChanged, int _index)
    {
        init(_id, _globalId,  _color, _text, _deleted, _readOnly, _showCategoryTaskInToDo, _lastChanged, _index);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; each boolean arrives as an
     * int, and any non-zero value counts as true.
     */
    private Category(Parcel in)
    {
        init(in.readLong(), in.readLong(), 
        		in.readInt(), in.readString(),  
        		in.readInt() != 0, in.readInt() != 0, in.readInt() != 0,  
        		in.readLong(), in.readInt());
    }

    protected void init(Long _id, Long _globalId, int _color, String _text, 
    		boolean _deleted, boolean _readOnly, boolean _showCategoryTaskInToDo, long _lastChanged, int _index)
    {
        init(_id, _globalId);

        color = _color;
        text = _text;
        text = checkStringNonNull(text);
        deleted = _deleted;
        readOnly = _readOnly;
        showCategoryTaskInToDo = _showCategoryTaskInToDo;
        lastChanged = _lastChanged;	
        index = _index;
    }

    public static Category copy(Category category)
    {
        // The copy shares the text String, which is immutable, so changing either object
        // afterwards leaves the other unchanged for every field this class holds.
        return new Category(category.id, category.globalId, 
        		category.color, category.text, 
        		category.deleted, category.readOnly, category.showCategoryTaskInToDo, 
        		category.lastChanged, category.index);
    }


    @Override
    public int hashCode()
    {
        // Combines only text and color, which equals always compares; ids may differ in equal
        // categories.
        int hash = 77;
        hash = hash * 7 + this.text.hashCode();
        hash = hash + this.color;
        return hash;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order must match the Parcel constructor's read order; a new field has to be
        // added at the same place in both.
        dest.writeLong(id);
        dest.writeLong(globalId);
        dest.writeInt(color);
        dest.writeString(text);
        // Booleans travel as 1 or 0 because they are written with writeInt.
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(readOnly ? 1 : 0);
        dest.writeInt(showCategoryTaskInToDo ? 1 : 0);        
        dest.writeLong(lastChanged);
        dest.writeInt(index);
    }

	public int getColor()
	{
		return color;
	}

	public String getColorHex()
	{
		try
		{
			// The ARGB int as eight hex digits; cutting the first two digits drops the alpha.
			// Example: 0xFF336699 gives "ff336699" and so "#336699", and 0x336699 the same.
			String colorHex = String.format("%08x", color);
			return "#" + colorHex.substring(2, colorHex.length());
		}
		catch (Exception e)
		{
			// Not reached: the hex string always has eight digits.
			return "#FFFFFF";
		}
	}

	public String getText()
	{
		return text;
	}

	public int getIndex() { return index; }
	
    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isDeleted() {
        return deleted;
    }
    
    public boolean getToDoTaskVisibility()
    {
        return showCategoryTaskInToDo;
    }

	public void setColor(String color)
	{
		// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
		// IllegalArgumentException on text it cannot parse, in which case color keeps its old
		// value. For example, "#336699" gives 0xFF336699, with full alpha added.
		this.color = Color.parseColor(color);
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}

	public void setDeleted( boolean deleted )
	{
		this.deleted = deleted;
	}
	
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public void setToDoTaskVisibility( boolean toDoTaskVisibility )
	{
		showCategoryTaskInToDo = toDoTaskVisibility;
	}

	public long getLastChanged()
	{
		return lastChanged;
	}
	
	public Date getLastChangedDate()
	{
		// Builds a new Date on each call; a lastChanged of 0 gives the start of the epoch.
		return new Date(lastChanged);
	}
	
	public void setLastChanged( long lastChanged )
	{
		this.lastChanged = lastChanged;
	}

	public void updateLastChanged()
	{
		this.lastChanged = System.currentTimeMillis();
	}

	public void setIndex( int index ) {
		this.index = index;
	}

	@Override
    public boolean equals(Object object)
    {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Category)) {
            return false;
        }
        Category category = (Category)object;

        // Ids count only when both are set, so an unsaved category can equal a stored one whose
        // other compared fields match.
        if (category.getId() != null && this.getId() != null) {
            if (category.getId().longValue() != this.getId().longValue()) {
                return false;
            }
        }

        if (category.getColor() != this.getColor()) {
            return false;
        }

        if (!category.getText().equals(this.getText())) {
            return false;
        }

        if (category.isDeleted() != this.isDeleted()) {
            return false;
        }
        
        if (category.isReadOnly() != this.isReadOnly()) {
            return false;
        }
        
        if (category.getToDoTaskVisibility() != this.getToDoTaskVisibility()) {
            return false;
        }
        
        if (category.getIndex() != this.getIndex()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean put()
    {
        // Only stamps the change time before returning true.
        updateLastChanged();
        return true;
    }

    @Override
    public boolean update(ContentValues values)
    {
        updateLastChanged();

        // The fresh time goes into values as last_changed, and the google_id and position keys are
        // removed, so the values no longer carry them.
        values.put("last_changed", getLastChanged());
        values.remove("google_id");
		values.remove("position");
        return true;
    }

    @Override
    public boolean delete()
    {
        // Deletion is allowed only for ids above 1; for example, an id of 1 or 0 returns false.
        if (id > 1) {
            return true;
        }
        else {
            return false;
        }
    }
}
