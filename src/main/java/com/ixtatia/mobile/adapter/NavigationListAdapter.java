/*
 * Builds each row of an ArrayAdapter list of NavItem entries, picking one of four inflated layouts
 * per item. Items whose URL is "separator" become a titled sub-header or a bare divider, depending
 * on whether they have a name. The item with URL "alarm" gets a subtext line counting stored Alarm
 * records. Other items get a subtext row or a plain row, depending on their own subtext. Icons are
 * loaded from each item's image link with Glide.
 */
package com.ixtatia.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.entity.NavItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationListAdapter extends ArrayAdapter<NavItem>
{
    private Context context;

    private LayoutInflater inflater;
    private ImageView imageIcon;
    /**
     * Layout passed in by the caller, used for plain rows that have no subtext line.
     */
    private int resource;

    public NavigationListAdapter( Context context, int resource, List<NavItem> objects )
    {
        super( context, resource, objects );
        this.resource = resource;
        inflater = LayoutInflater.from( context );
        this.context = context;
    }

    @Override
    public View getView( int pos, View view, ViewGroup parent )
    {
        // Each call inflates all four candidate layouts before looking at the item, and it does
        // not reuse the view argument, so every row is freshly inflated and only one of the four
        // views is returned.
        RequestManager glideRequestManager = Glide.with( context );
        View objView = inflater.inflate( resource, null );
        View objView2 = inflater.inflate( R.layout.navigation_row_item_sub, null );
        View mainView = inflater.inflate( R.layout.menu_subheader, null );
        View divider = inflater.inflate( R.layout.menu_divider, null );

        NavItem mNavObject = getItem( pos );

        // Compared with the constant first, so a null URL does not fail here; the "alarm"
        // comparison below calls equals on the URL itself.
        if ( !"separator".equals( mNavObject.getItemUrl( ) ) )
        {
            if ( mNavObject.getItemUrl( ).equals( "alarm" ) )
            {
                // The count shown is the size of the full stored Alarm list, so every stored alarm
                // counts whether it repeats or not.
                ArrayList<Alarm> allAlarms = (ArrayList<Alarm>) Alarm.listAll( Alarm.class );
                allAlarms.trimToSize( );
                int numberActiveAlarms = allAlarms.size( );

                // With zero alarms the item falls back to the plain row with no subtext.
                if ( numberActiveAlarms > 0 )
                {
                    TextView txtName = objView2.findViewById( R.id.navName );
                    txtName.setText( mNavObject.getName( ) );

                    imageIcon = objView2.findViewById( R.id.ImageIcon );

                    String imageLink = mNavObject.getImage( );

                    // An empty link skips the Glide request and leaves the icon as the layout
                    // defines it; the transparent placeholder shows while a load is in progress.
                    if ( imageLink.length( ) > 0 )
                    {
                        glideRequestManager.load( imageLink )
                                .placeholder( R.drawable.trans )
                                .into( imageIcon );
                    }

                    TextView txtSubText = objView2.findViewById( R.id.subtext );
                    // getQuantityString picks the plural form from the count and also formats it
                    // into the text, so 1 alarm uses the singular form and 3 alarms the plural
                    // form, each with the number filled in.
                    String subtext = context.getResources( ).getQuantityString( R.plurals.active_alarms, numberActiveAlarms,
                            numberActiveAlarms );
                    txtSubText.setText( subtext );

                    return objView2;
                }
                else
                {
                    TextView txtName = objView.findViewById( R.id.navName );
                    txtName.setText( mNavObject.getName( ) );

                    imageIcon = objView.findViewById( R.id.ImageIcon );

                    String imageLink = mNavObject.getImage( );

                    if ( imageLink.length( ) > 0 )
                    {
                        glideRequestManager.load( imageLink )
                                .placeholder( R.drawable.trans )
                                .into( imageIcon );
                    }

                    return objView;

                }

            }
            else
            {
                // Whitespace-only subtext counts as empty after trim, so "   " produces a plain
                // row rather than a row with a blank second line.
                if ( mNavObject.getSubtext( ).trim( ).length( ) != 0 )
                {
                    TextView txtName = objView2.findViewById( R.id.navName );
                    txtName.setText( mNavObject.getName( ) );

                    imageIcon = objView2.findViewById( R.id.ImageIcon );

                    String imageLink = mNavObject.getImage( );

                    if ( imageLink.length( ) > 0 )
                    {
                        glideRequestManager.load( imageLink )
                                .placeholder( R.drawable.trans )
                                .into( imageIcon );
                    }

                    TextView txtSubText = objView2.findViewById( R.id.subtext );
                    txtSubText.setText( mNavObject.getSubtext( ) );

                    return objView2;

                }
                else
                {

                    TextView txtName = objView.findViewById( R.id.navName );
                    txtName.setText( mNavObject.getName( ) );

                    imageIcon = objView.findViewById( R.id.ImageIcon );

                    String imageLink = mNavObject.getImage( );

                    if ( imageLink.length( ) > 0 )
                    {
                        glideRequestManager.load( imageLink )
                                .placeholder( R.drawable.trans )
                                .into( imageIcon );
                    }

                    return objView;
                }
            }
        }
        else
        {
            // A separator with a non-blank name becomes a sub-header showing that name; a blank
            // name gives a divider line with no text.
            if ( mNavObject.getName( ).trim( ).length( ) != 0 )
            {
                TextView txtSubHeaderName = mainView.findViewById( R.id.divider );
                txtSubHeaderName.setText( mNavObject.getName( ) );

                return mainView;
            }
            else
            {
                return divider;
            }

        }
    }
}
