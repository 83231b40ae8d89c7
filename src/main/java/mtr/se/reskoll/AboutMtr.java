/*
 * Shows the "about" page inside the shared main_layout_mer shell. onCreate highlights the menu
 * tab, adds the header layout and sets its title, puts the om_mtr layout into the placeholder,
 * then wires the tab bar. Every tab click and the back key start another screen and finish this
 * one, so this activity does not stay on the back stack. mContext holds this activity and is read
 * only inside the click listeners and onBackPressed.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutMtr extends Activity {
	   LinearLayout fav,sok,real,storn,mer;
	    View mLayout;
	    Context mContext;
	    ViewGroup placeholder;


	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main_layout_mer);

	        // All three steps look up views in main_layout_mer, so they must come after
	        // setContentView.
	        setActiveButton();
	        setHeader();
	        setPlaceholder();

	        mContext = this;

	        setListeners();
	    }

	    private void setActiveButton() {
	        ImageView activeI = (ImageView) findViewById(R.id.menu);
	        activeI.setImageResource(R.drawable.tab_icon_menu_active2x);
	        TextView activeT = (TextView)findViewById(R.id.menu_text);
	        activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
	    }

	    private void setHeader(){
	        LinearLayout header = (LinearLayout) this.findViewById(R.id.header_parent);
	        // This local mLayout shadows the field; the field is left alone here and is set by
	        // setPlaceholder.
	        View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_mer, null);
	        header.addView(mLayout);
	        // page_title comes from the app_header_mer layout that was just added, so this lookup
	        // only finds it after the addView above.
	        TextView title = (TextView)this.findViewById(R.id.page_title);
	        title.setText(getString(R.string.aboutMtr));


	    }

	    private void setPlaceholder() {
	        placeholder = (ViewGroup) this
	                .findViewById(R.id.placeholder);

	        // With a null root, the layout_ attributes on the om_mtr root view are ignored, and
	        // addView gives it the placeholder's default params.
	        mLayout = LayoutInflater.from(this).inflate(R.layout.om_mtr, null);
	        placeholder.addView(mLayout);


	    }

	    @Override
	    public void onBackPressed() {
	        // Back opens a fresh Mer screen instead of popping the stack; the transition is
	        // overridden right after startActivity so the instant-appear and slide-out animations
	        // apply to this switch.
	        Intent intent = new Intent(mContext, Mer.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.appear_instantly,R.anim.slide_out_to_right);
	        finish();

	    }


	    private void setListeners() {
	        fav = (LinearLayout)this.findViewById(R.id.fav);
	        sok = (LinearLayout)this.findViewById(R.id.sok);
	        real = (LinearLayout)this.findViewById(R.id.real);
	        storn = (LinearLayout)this.findViewById(R.id.storn);
	        mer = (LinearLayout)this.findViewById(R.id.mer);




	        mer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		// Unlike onBackPressed, the Mer tab keeps the default activity transition.
		Intent intent = new Intent(mContext, Mer.class);
	        startActivity(intent);
	      finish();
				}
			});


	        fav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, Favoriter.class);
					startActivity(intent);
					finish();
				}
			});
	        sok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, SokResa.class);
					startActivity(intent);
					finish();
				}
			});
	        real.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, Realtid.class);
					startActivity(intent);
					finish();
				}
			});

	        storn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, Storningar.class);
					startActivity(intent);
				  finish();
				}
			});



	    }




	}
