/*
 * Turns a list of Reminder entries into rows showing title, description, start date and an
 * optional image loaded with Glide. A fresh row is inflated for every position and its views are
 * collected into a ViewHolder that is attached as the row's tag.
 */
package com.ixtatia.mobile.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Reminder;

import java.util.Date;
import java.util.List;

public class RemindersListAdapter extends ArrayAdapter<Reminder>
{

    private      Context          context;
    private      RequestManager   glide;
    private      LayoutInflater   inflater;
    private      ImageView        imageIcon;
    private      int              resource;

    public RemindersListAdapter( Context context, int resource, List<Reminder> objects )
    {
        super( context, resource, objects );
        this.resource = resource;
        this.inflater = LayoutInflater.from( context );
        this.context = context;
    }

    @Override
    public View getView( int pos, View view, ViewGroup parent )
    {
        // A Glide request manager is obtained again on every call and kept in the field only until
        // the next call replaces it.
        glide = Glide.with( this.context );

        // This local inflater, taken from the system service, shadows the inflater field set in
        // the constructor; the view argument is not reused, so each call inflates a new row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View rowView = inflater.inflate( R.layout.reminders_row, null, false );

        ViewHolder holder = new ViewHolder( );
        holder.ivImage = rowView.findViewById( R.id.example_row_iv_image );
        holder.tvTitle = rowView.findViewById( R.id.example_row_tv_title );
        holder.tvDescription = rowView.findViewById( R.id.example_row_tv_description );
        holder.startTime = rowView.findViewById( R.id.example_row_tv_startdate );

        rowView.setTag( holder );

        Reminder mNavObject = this.getItem( pos );

        holder.tvTitle.setText( mNavObject.getTitle( ) );
        holder.tvDescription.setText( mNavObject.getDescription( ) );

        // getStartTime is passed to Date as epoch milliseconds and formatted with the device's
        // locale date format, so only the day is shown and the time of day is dropped.
        String reminderDate = DateFormat.getDateFormat( context )
                .format( new Date( mNavObject.getStartTime( ) ) );
        holder.startTime.setText( reminderDate );

        String imageLink = mNavObject.getImage( );

        // When the link is empty no request is made, and the image view keeps whatever its layout
        // sets.
        if ( imageLink.length( ) > 0 )
        {
            glide.load( imageLink )
                    .placeholder( R.drawable.trans )
                    .into( holder.ivImage );
        }

        return rowView;
    }

    /**
     * Holds references to the four views of one reminder row so they are looked up by id only once
     * per row.
     */
    static class ViewHolder
    {
        ImageView ivImage;
        TextView tvTitle;
        TextView tvDescription;
        TextView startTime;
    }
}
