/*
 * Owns one MenuLiveData, created with the application context, so the menu starts building when
 * the view model is created.
 */
package com.velbevik.view.fragment.setting.menu;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class MenuViewModel extends AndroidViewModel {
    public final MenuLiveData menu;

    public MenuViewModel(Application application) {
        super(application);
        menu = new MenuLiveData(application);
    }
}
