package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

/**
 * Class for managing state changes for IconTextViews
 *
 */
public class IconTextViewToggle extends LinearLayout {
  /**
   * check if the element is checked
   */
  public boolean checked;

  /**
   * text to write the instruction
   */
  protected TextView instructionText;

  /**
   * Button on which clicking
   */
  private View mainButton;

  /**
   * Text config to change the icon
   */
  private TextView iconText;

  /**
   * Id for background when activated
   */
  protected int bkgOn = -1;

  /**
   * Id for background when disabled
   */
  protected int bkgOff = -1;

  /**
   * Starts enabled. setChecked skips all visual updates while this is false.
   */
  protected boolean enabledState = true;

  /**
   * icon text for when activated
   */
  private String textOn;
  /**
   * icon text for when disabled
   */
  private String textOff;

  private int instructionColorOn = -1;
  private int instructionColorOff = -1;

  /**
   * Constructor
   *
   * @param context Context
   * @param attrs   AttributeSet
   */
  public IconTextViewToggle(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  /**
   * Initialize the views
   *
   * @param context Context
   */
  protected void initViews(Context context) {
    // Inflates into this layout. The layout must contain mainButton, iconBtn and instructionTV.
    // mainButton must be present, since setId dereferences it. mainButton takes this layout's id.
    // getLayout runs during construction, before subclass fields exist.
    LayoutInflater.from(context).inflate(getLayout(), this, true);
    mainButton = findViewById(R.id.mainButton);
    mainButton.setId(getId());
    iconText = (TextView) findViewById(R.id.iconBtn);
    instructionText = (TextView) findViewById(R.id.instructionTV);
  }

  /**
   * Clicks and backgrounds are redirected to mainButton, not this layout. The null checks cover
   * calls that arrive before initViews has assigned mainButton.
   */
  @Override
  public void setOnClickListener(OnClickListener l) {
    if (mainButton != null) {
      mainButton.setOnClickListener(l);
    }
  }

  @Override
  public void setBackgroundColor(int color) {
    if (mainButton != null) {
      mainButton.setBackgroundColor(color);
    }
  }

  @Override
  public void setBackgroundResource(int resid) {
    mainButton.setBackgroundResource(resid);
  }

  @Override
  public void setBackgroundDrawable(Drawable background) {
    if (mainButton != null) {
      mainButton.setBackgroundDrawable(background);
    }
  }


  /**
   * Set text to icon
   *
   * @param iconId String the icon text
   */
  public void setIconText(String iconId) {
    if (iconText != null) {
      iconText.setText(iconId);
    }
  }

  /**
   * Set text to instruction
   *
   * @param instruction String
   */
  public void setText(String instruction) {
    if (instructionText != null) {
      instructionText.setText(instruction);
    }
  }

  /**
   * Returns early only when the state is unchanged and visibility already matches: enabled means
   * VISIBLE, disabled means GONE. Otherwise it reapplies the state to this layout and to
   * mainButton. mainButton must not be null here.
   */
  public final void setEnabledState(boolean enabled) {
    if (enabledState == enabled && (!enabled && getVisibility() == View.GONE || enabled && getVisibility() == View.VISIBLE)) {
      return;
    }

    super.setEnabled(enabled);
    mainButton.setEnabled(enabled);
    if (enabled) {
      // Reapplies the checked look, because setChecked skipped visual updates while disabled.
      setChecked(checked);
      setVisibility(View.VISIBLE);
    } else {
      setVisibility(View.GONE);
    }
    enabledState = enabled;
  }

  /**
   * Set the state of the object checked/not checked and update background, icon text and text colors
   *
   * @param checked boolean
   */
  public void setChecked(boolean checked) {
    // The value is stored even while disabled, so enabling later restores the right look.
    this.checked = checked;
    if (!enabledState) {
      return;
    }
    // -1 means unset. A background is applied only when both are set.
    if (bkgOn != -1 && bkgOff != -1) {
      setBackgroundResource(checked ? bkgOn : bkgOff);
    }
    // The icon text is swapped only when both the on and off texts are non-blank.
    if (!TextUtils2.isBlank(textOff) && !TextUtils2.isBlank(textOn)) {
      iconText.setText(checked ? textOn : textOff);
    }
    // An unset color stays -1, which as an ARGB int is opaque white.
    setTextColor(checked ? instructionColorOn : instructionColorOff);
  }

  /**
   * Set the text color of the instruction and icon to a given color
   *
   * @param color color
   */
  public void setTextColor(int color) {
    setIconTextColor(color);
    setInstructionTextColor(color);
  }

  /**
   * Set the text color of the icon to a given color
   *
   * @param color color
   */
  public void setIconTextColor(int color) {
    if (iconText != null) {
      iconText.setTextColor(color);
    }
  }

  /**
   * Set the text color of the instruction to a given color
   *
   * @param color color
   */
  public void setInstructionTextColor(int color) {
    if (instructionText != null) {
      instructionText.setTextColor(color);
    }
  }

  /**
   * Set the background res id for the on state
   *
   * @param id bkg id
   */
  public void setBkgOn(int id) {
    this.bkgOn = id;
  }

  /**
   * Set the background res id for the off state
   *
   * @param id bkg id
   */
  public void setBkgOff(int id) {
    this.bkgOff = id;
  }

  /**
   * Set the text to display on the instruction part, the on part and the off part
   * @param instruction String instruction text part
   * @param textOn String text for on state
   * @param textOff String text for off state
   */
  public final void setTexts(String instruction, String textOn, String textOff) {
    setText(instruction);
    setTextOn(textOn);
    setTextOff(textOff);
  }

  /**
   * Set the text to set to iconText when on
   * @param textOn String text
   */
  public void setTextOn(String textOn) {
    this.textOn = textOn;
  }

  /**
   * Set the text to set to iconText when off
   * @param textOff String text
   */
  public void setTextOff(String textOff) {
    this.textOff = textOff;
  }

  public void setInstructionTextColorOff(int color) {
    instructionColorOff = color;
  }

  public void setInstructionTextColorOn(int color) {
    instructionColorOn = color;
  }

  /**
   * Drops view and text references. Afterwards the null-checked setters do nothing.
   * setEnabledState, and setBackgroundResource or setChecked with backgrounds set, still
   * dereference mainButton.
   */
  public final void clearViews(){
    mainButton = null;
    textOn = null;
    textOff = null;
    iconText = null;
    instructionText = null;
  }

  /**
   * Subclasses may return another layout. It must contain the same three ids.
   */
  protected int getLayout() {
    return R.layout.icon_text_view_toggle;
  }
}
