/*
 * Plain holder pairing an `Article` with a selected flag and a position.
 */
package com.velbevik.view.fragment.travel.selection2;

import com.velbevik.poi.Article;

 public final class TravelSelection {
     public Article item;
     public boolean  selected;
     public int position=0;

     public TravelSelection(){

     }
}
