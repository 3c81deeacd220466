/*
 * Shows a menu of feedback categories. Each row opens ActivityEditFeedback with a numeric
 * conversation_type chosen in onClick. The rows are wired in onCreate, and the toolbar's
 * navigation button finishes the screen.
 */
package cn.elvetro.manga.md.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityUserFeedback extends BukaTranslucentActivity implements View.OnClickListener{

	/**
	 * Passes the category as the conversation_type int extra. Because it uses startActivity, no
	 * result comes back to this screen.
	 */
	private void openFeedbackEditor(int type){
		Intent intent=new Intent(this,ActivityEditFeedback.class);
		intent.putExtra("conversation_type", type);
		startActivity(intent);
	}

    @Override
    public void onClick(View v) {
    	// The numbers do not follow row order: function_error sends 4, pay_order 5 and other_error
    	// 6. Any id without a case is ignored.
    	switch(v.getId()){
    	case R.id.app_error:{
    		openFeedbackEditor(1);
    		break;
    	}
    	case R.id.manga_error:{
    		openFeedbackEditor(2);
    		break;
    	}
    	case R.id.add_manga:{
    		openFeedbackEditor(3);
    		break;
    	}
    	case R.id.other_error:{
    		openFeedbackEditor(6);
    		break;
    	}
    	case R.id.function_error:{
    		openFeedbackEditor(4);
    		break;
    	}
    	case R.id.pay_order:{
    		openFeedbackEditor(5);
    		break;
    	}
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_feedback);
        
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Every row id used in onClick is registered here; a row left out would never reach its
        // case.
        this.findViewById(R.id.app_error).setOnClickListener(this);
        this.findViewById(R.id.manga_error).setOnClickListener(this);
        this.findViewById(R.id.add_manga).setOnClickListener(this);
        this.findViewById(R.id.function_error).setOnClickListener(this);
        this.findViewById(R.id.pay_order).setOnClickListener(this);
        this.findViewById(R.id.other_error).setOnClickListener(this);
    }

}
