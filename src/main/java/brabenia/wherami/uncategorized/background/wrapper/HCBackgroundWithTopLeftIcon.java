package brabenia.wherami.uncategorized.background.wrapper;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import brabenia.wherami.activity.ChatBotWebview;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.uncategorized.background.HCTopLeftIconController;

import wherami.oceanterminal.R;

public class HCBackgroundWithTopLeftIcon extends HCBackground{

    private ImageView topLeftIcon;

    /**
     * Exposes the slot so callers can change it directly instead of going through a controller.
     */
    public ImageView getTopLeftIcon() {
        return topLeftIcon;
    }

    private void init() {
        topLeftIcon = (ImageView) findViewById(R.id.hidden_top_left_icon);
        // A controller may overwrite this: HCBackController replaces it with the back string,
        // while HCSlideMenuController keeps it.
        topLeftIcon.setContentDescription(LanguageController.getString("oceanterminal_menu"));
        ImageView chatbotIcon = (ImageView) findViewById(R.id.chatbot_second_top_left_icon);
        chatbotIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HCBackgroundWithTopLeftIcon.this.getContext(), ChatBotWebview.class);
                intent.setAction(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when getContext() is not an
                // Activity, since the view may be built with any Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }

    public HCBackgroundWithTopLeftIcon(Context context) {
        super(context);
        init();
    }

    public HCBackgroundWithTopLeftIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HCBackgroundWithTopLeftIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public HCBackgroundWithTopLeftIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected View getBackground (LayoutInflater inflater, ViewGroup container){
        return inflater.inflate(R.layout.hc_background_with_top_left_icon, container, false);
    }

    /**
     * Each call overwrites the slot's image and click listener, so the last controller passed
     * wins.
     */
    public void setLeftTopIcon(HCTopLeftIconController controller){
        controller.setTopLeftIcon(topLeftIcon);
    }
}
