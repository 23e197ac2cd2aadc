package com.ixtatia.mobile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.List;

/**
 * Each row's itemView carries its Alarm as the view tag, so the single shared click listener can
 * tell which alarm was tapped.
 */
public class AlarmsListAdapter extends RecyclerView.Adapter<AlarmsListAdapter.ViewHolder>
{
    private List<Alarm>         alarms;
    private View.OnClickListener onClickListener;
    private int                 resource;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        Context  ctx;
        TextView time;
        TextView repetition;
        TextView label;

        public ViewHolder( View v, View.OnClickListener listener )
        {
            super( v );
            ctx = v.getContext( );
            time = v.findViewById( R.id.alarm_row_time );
            repetition = v.findViewById( R.id.alarm_row_repetition );
            label = v.findViewById( R.id.alarm_label );
            v.setOnClickListener( listener );
        }
    }

    public AlarmsListAdapter( List<Alarm> alarmsList, int resource, View.OnClickListener onClickListener )
    {
        this.resource = resource;
        alarms = alarmsList;
        this.onClickListener = onClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from( parent.getContext( ) );
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params from the row XML apply.
        View v = inflater.inflate( resource, parent, false );
        return new ViewHolder( v, onClickListener );
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder( ViewHolder holder, int position )
    {
        // - get alarm element from your dataset at this position
        // - replace the contents of the view with that element
        Alarm alarm = alarms.get( position );

        // Set the alarm time
        String alarmTime = TimeHelper.getTimeString( alarm.getTime( ), holder.ctx, TimeHelper.isRepeating( alarm
                .getRepetition( ) ) );

        holder.time.setText( alarmTime );

        String repetition = TimeHelper.getRepetitionString( holder.ctx, alarm.getRepetition( ) );

        // The repetition line is hidden only when the text equals "never", ignoring case; any
        // other text, including an empty one, is shown.
        if ( !repetition.toLowerCase( ).equals( "never" ) )
        {
            holder.repetition.setVisibility( View.VISIBLE );
            holder.repetition.setText( "Repeats: " + repetition );
        }
        else
        {
            // Both branches set visibility because holders are recycled and would otherwise keep
            // the previous row's state. GONE lets the row collapse.
            holder.repetition.setVisibility( View.GONE );
        }

        String label = alarm.getLabel( );
        holder.label.setText( label );

        // Set the alarm itself as the tag so we can identify which alarm
        // to extract
        holder.itemView.setTag( alarm );
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount( )
    {
        // A null list shows as an empty list.
        if ( alarms != null )
        {
            return alarms.size( );
        }

        return 0;
    }

    /**
     * The adapter keeps the given list itself and redraws every row.
     */
    public void updateData( List<Alarm> data )
    {
        alarms = data;
        notifyDataSetChanged( );
    }

    /**
     * Position must lie within the current list.
     */
    public Alarm getAlarmFromPosition( int position )
    {
        return alarms.get( position );
    }
}
