/*
 * Shows the guide's general-information articles and, depending on how many are left, opens one
 * directly or lists them. A background task lists the category's articles for the id in the
 * "facebook-session" extra and drops those with neither text nor children. loadData then packs the
 * result into an array whose first element is a tag that picks how onResult presents it. Item
 * clicks and exitFlow use the "CURRENT_ARTICLE" setting: openArticleAt stores the clicked id, and
 * exitFlow reads it to step back one level before it leaves the screen.
 */
package com.velbevik.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleSummary;
import com.velbevik.poi.ArticleText;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideTreeArticleListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Iterator;

public class GeneralInfoActivity extends BaseMtripActivity {
  ListView listView;
  private TextView titleView;
  /**
   * Read from the "facebook-session" extra and passed as the category key to listCategoryArticles,
   * both on load and when exitFlow rebuilds the root list.
   */
  private String sessionId;

  @Override
  public final void initGeneratedState(Bundle savedInstanceState) {
    super.initGeneratedState(savedInstanceState);
    this.getApplicationContext();
    AnalyticsReporter.logActivityView("General info");
    this.setContentView(R.layout.guide_general_info_panel_list_activity);
    this.findViewById(R.id.searchEdit).setVisibility(View.GONE);
    this.listView = this.findViewById(R.id.moreListView);
    this.listView.setItemsCanFocus(false);
    // The listener is given the activity itself, so it can reach listView and its adapter.
    this.listView.setOnItemClickListener(new GeneralInfoItemClickListener(this));
    this.sessionId = this.getIntent().getStringExtra("facebook-session");
    ViewUtils.hideBackButtonFragment((FragmentActivity) this);
    // compute runs loadData, onPrepare posts message 145 before the load, and onResult receives
    // the tagged array that loadData built.
    AsyncRunner.runInBackground(new BackgroundTask() {
      @Override
      public final Object compute() throws Exception {
        return this.loadData();
      }

      @Override
      public final void onResult(Object result) {
        Object[] resultData = ((Object[]) result);
        super.onResult(resultData);
        // onDestroy sets listView to null, so a result that comes back after the activity is gone
        // is ignored here.
        if (!GeneralInfoActivity.this.isFinishing() && GeneralInfoActivity.this.listView != null) {
          // A null result (load failed, or the activity was finishing) or an array shorter than
          // two elements leaves the screen through exitFlow.
          if (resultData != null && resultData.length >= 2) {
            GeneralInfoActivity.this.postMessageWithArg(145);
            Context context = GeneralInfoActivity.this.getApplicationContext();
            ArrayList articles;
            // Element 0 is the tag set in loadData; for example a category left with three
            // articles gives tag 5, and one article with four child rows gives tag 3.
            switch (Integer.valueOf(resultData[0].toString())) {
              case 1:
              case 2:
                // For tags 1 and 2 the array is {tag, html, title, id}, so [2] is logged as the
                // title and [3] as the id, with -1 when [3] is not a number.
                AnalyticsHelper.logViewItemList(TextUtils2.toStringOrEmpty(resultData[2]), TextUtils2.toInt(resultData[3], -1), context);
                ActivityNavigator.openInfoWebView(TextUtils2.toStringOrEmpty(resultData[2]), "file://" + StoragePaths.getInstance(context).getGraphicsDir(), TextUtils2.toStringOrEmpty(resultData[1]), GeneralInfoActivity.this);
                break;
              case 3:
                // Tag 3 carries the child rows in [1] and the parent's title and id in [2] and
                // [3]; the title is shown above the list.
                AnalyticsHelper.logViewItemList(TextUtils2.toStringOrEmpty(resultData[2]), TextUtils2.toInt(resultData[3], -1), context);
                articles = (ArrayList) resultData[1];
                GeneralInfoActivity.this.listView.setAdapter(new ArticleAdapter(articles));
                GeneralInfoActivity.this.titleView = GeneralInfoActivity.this.findViewById(R.id.titleDescription);
                GeneralInfoActivity.this.titleView.setText(TextUtils2.toStringOrEmpty(resultData[2]));
                break;
              case 4:
                // Tag 4 is laid out as {tag, title, id, html, title}, so here [1] is the title and
                // [2] the id.
                AnalyticsHelper.logViewItemList(TextUtils2.toStringOrEmpty(resultData[1]), TextUtils2.toInt(resultData[2], -1), context);
                ActivityNavigator.openInfoWebView(TextUtils2.toStringOrEmpty(resultData[2]), "file://" + StoragePaths.getInstance(context).getDataDir() + "/files", TextUtils2.toStringOrEmpty(resultData[1]), GeneralInfoActivity.this);
                break;
              case 5:
                // Tag 5 has only three elements, so [2] is the session string, parsed as an int
                // with -1 as the fallback; the title comes from the "title_key" extra instead of
                // the array.
                AnalyticsHelper.logViewItemList(GeneralInfoActivity.this.getIntent().getStringExtra("title_key"), TextUtils2.toInt(resultData[2], -1), context);
                articles = (ArrayList) resultData[1];
                GeneralInfoActivity.this.listView.setAdapter(new ArticleAdapter(articles));
                GeneralInfoActivity.this.titleView = GeneralInfoActivity.this.findViewById(R.id.titleDescription);
                GeneralInfoActivity.this.titleView.setText(GeneralInfoActivity.this.getIntent().getStringExtra("title_key"));
            }
          } else {
            GeneralInfoActivity.this.exitFlow();
          }

        }
      }

      @Override
      public final void onPrepare() {
        super.onPrepare();
        // Uses the same 145 that postMessageWithArg receives in onResult, so the same indicator is
        // cleared.
        GeneralInfoActivity.this.postEmptyMessage(145);
      }

      // The first element tells onResult how to present the rest of the array.
      private Object[] loadData() {
        try {
          // The article list is pruned before it is counted, so articles without content never
          // trigger the single-article shortcut.
          ArrayList<Article> list = Article.listCategoryArticles(SuggestionDao.getInstance(GeneralInfoActivity.this.getApplicationContext()), GeneralInfoActivity.this.sessionId, false, true);
          GeneralInfoActivity.this.removeCachedArticles(list);
          // With exactly one article left, the screen skips the list and looks one level deeper at
          // its children.
          if (list.size() == 1) {
            Article article = list.get(0);
            ArrayList<Article> rows = ArticleSummary.queryArticleRows("" + article.id, SuggestionDao.getInstance(GeneralInfoActivity.this.getApplicationContext()));
            GeneralInfoActivity.this.removeCachedArticles(rows);
            // Returning null here makes onResult do nothing, since it checks isFinishing before
            // anything else.
            if (GeneralInfoActivity.this.isFinishing()) {
              return null;
            } else if (rows != null && !rows.isEmpty()) {
              // A single child is opened directly as tag 2, taking its title from the text's
              // subject when text exists.
              if (rows.size() == 1) {
                Article child = rows.get(0);
                ArticleText childText = GeneralInfoActivity.this.findGuideInfo(child.id);
                String childBody = childText != null ? childText.html : null;
                if (childText != null) {
                  child.title = childText.subject;
                }

                return new Object[]{2, childBody, child.title, child.id};
              } else if (rows.size() > 0) {
                return new Object[]{3, rows, article.title, article.id};
              } else {
                if (article instanceof ArticleSummary) {
                  ArticleText text = GeneralInfoActivity.this.findGuideInfo(article.id);
                  String body = text != null ? text.html : null;
                  if (text != null && text.subject != null) {
                    article.title = text.subject;
                    return new Object[]{4, article.title, article.id, body, article.title};
                  }
                }

                return new Object[]{5, list, GeneralInfoActivity.this.sessionId};
              }
            } else {
              // With no children, the article's own text is shown as tag 1; the assignment inside
              // the array also replaces the article's title with the subject.
              ArticleText text = GeneralInfoActivity.this.findGuideInfo(article.id);
              return new Object[]{1, text != null ? text.html : null, text != null ? article.title = text.subject : article.title, article.id};
            }
          } else {
            // Zero articles, or two or more, are returned as tag 5 for the plain list.
            return new Object[]{5, list, GeneralInfoActivity.this.sessionId};
          }
        } catch (Exception e) {
          // Any exception is logged and turns into null, which onResult answers with exitFlow.
          ExceptionReporter.logException(e, false);
          return null;
        }
      }
    });
  }

  // Drops the articles that have neither a description nor child articles.
  protected final void removeCachedArticles(ArrayList<Article> list) {
    // A null list is left untouched.
    if (list != null) {
      // Matches are collected first and removed afterwards, because removing from the list while
      // iterating over it would throw ConcurrentModificationException.
      ArrayList<Article> toRemove = new ArrayList();
      SuggestionDao dao = SuggestionDao.getInstance(this.getApplicationContext());
      Iterator<Article> iterator = list.iterator();

      while (iterator.hasNext()) {
        Article article = iterator.next();
        // Each article costs two database lookups, one for its text and one for children whose
        // parent is this id.
        boolean hasDescription = ArticleText.hasDescription(article.id, dao);
        boolean hasArticles = Article.hasArticles("" + article.id, dao);
        if (!hasDescription && !hasArticles) {
          toRemove.add(article);
        }
      }

      if (!list.isEmpty()) {
        iterator = toRemove.iterator();

        while (iterator.hasNext()) {
          Article article = iterator.next();
          // remove(Object) matches by equals and removes only the first equal entry.
          list.remove(article);
        }
      }

    }
  }

  final ArticleText findGuideInfo(int id) {
    // May return null when the article has no text; every caller checks for that before reading
    // html or subject.
    return ArticleText.findForArticle(id, SuggestionDao.getInstance(this.getApplicationContext()));
  }

  @Override
  public final void exitFlow() {
    // The "MODE_KEY" extra picks the exit target: GuideActivity when true, the exploration map
    // otherwise.
    boolean modeExtra = this.getIntent().getBooleanExtra("MODE_KEY", false);
    AppSettings settings = AppSettings.getInstance(this.getApplicationContext());
    // A stored value of 0 or less, or no value at all, means no level was entered, so the screen
    // leaves at once.
    int currentArticle = settings.getInt("CURRENT_ARTICLE", 0);
    ArrayList articles;
    if (currentArticle > 0) {
      SuggestionDao dao = SuggestionDao.getInstance(this.getApplicationContext());
      // The returned value is used as a parent id; when it is positive, that level's rows are
      // reloaded in place instead of leaving.
      int parentId = ArticleSummary.countArticlesInCategory(currentArticle, dao);
      if (parentId > 0) {
        articles = ArticleSummary.queryArticleRows(String.valueOf(parentId), dao);
        this.removeCachedArticles(articles);
        if (articles != null && articles.size() > 0) {
          // Stores the id derived from the first row, so the next exitFlow call steps up one more
          // level.
          parentId = ArticleSummary.countArticlesInCategory(((Article) articles.get(0)).id, dao);
          settings.putInt("CURRENT_ARTICLE", parentId);
          this.listView.setAdapter(new ArticleAdapter(articles));
        } else {
          // When the parent level has nothing left after pruning, the more-panel list is opened
          // instead.
          ActivityNavigator.startActivityClass(MorePanelListActivity.class, true, this);
        }
      } else {
        // At the top level the key is cleared and the root list rebuilt before leaving, so a later
        // visit starts at the root.
        settings.removeKey("CURRENT_ARTICLE");
        articles = Article.listCategoryArticles(dao, this.sessionId, false, true);
        this.removeCachedArticles(articles);
        this.listView.setAdapter(new ArticleAdapter(articles));
        if (modeExtra) {
          ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
        } else {
          ActivityNavigator.openExplorationMap(this);
        }
      }
    } else if (modeExtra) {
      ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
    } else {
      ActivityNavigator.openExplorationMap(this);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Nulling the views lets a late onResult see listView == null and skip updating a destroyed
    // screen.
    this.listView = null;
    this.titleView = null;
  }

  // Opens the clicked article directly, or its list of child articles.
  static void openArticleAt(GeneralInfoActivity activity, int position) {
    Article item = (Article) activity.listView.getAdapter().getItem(position);
    // The clicked id is saved so exitFlow can later work out which level to return to.
    AppSettings.getInstance(activity.getApplicationContext()).putInt("CURRENT_ARTICLE", item.id);
    ArrayList<Article> children = ArticleSummary.queryArticleRows("" + item.id, SuggestionDao.getInstance(activity.getApplicationContext()));
    activity.removeCachedArticles(children);
    if (children != null && !children.isEmpty()) {
      // Exactly one remaining child is shown right away in a web fragment rather than in a one-row
      // list.
      if (children.size() == 1) {
        Article child = children.get(0);
        ArticleText childText = activity.findGuideInfo(child.id);
        String childBody = childText != null ? childText.html : null;
        if (childText != null) {
          child.title = childText.subject;
        }

        AnalyticsHelper.logViewItemList(child.title, child.id, activity.getApplicationContext());
        ActivityNavigator.showWebFragment(child.title, childBody, "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), -1, false, true, activity.getSupportFragmentManager());
        return;
      }

      AnalyticsHelper.logViewItemList(item.title, item.id, activity.getApplicationContext());
      String title = item.title;
      // With two or more children, the clicked id goes into the same "facebook-session" extra that
      // this screen reads as its category key, opening a list of those children.
      String session = "" + item.id;
      Intent parentIntent = activity.getIntent();
      Intent intent = new Intent(activity, GuideTreeArticleListActivity.class);
      intent.putExtra("title_key", title);
      intent.putExtra("facebook-session", session);
      // The current intent is nested in the new one under "KY_PARENT_INTENT".
      intent.putExtra("KY_PARENT_INTENT", parentIntent);
      intent.putExtra("showArticleBkg", false);
      ActivityNavigator.startActivityIntent(intent, false, activity);
      return;
    }

    // A leaf article with no children shows its own text, or a null body when it has none.
    ArticleText text = activity.findGuideInfo(item.id);
    String body = text != null ? text.html : null;
    if (text != null) {
      item.title = text.subject;
    }

    AnalyticsHelper.logViewItemList(item.title, item.id, activity.getApplicationContext());
    ActivityNavigator.showWebFragment(item.title, body, "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), -1, false, true, activity.getSupportFragmentManager());
  }

  final class ArticleAdapter extends ArrayAdapter<Article> {
    ArticleAdapter(ArrayList<Article> articles) {
      // The layout id passed to super is not used for rows, because getView inflates its own.
      super(GeneralInfoActivity.this.getApplicationContext(), R.layout.more_panel_list_item, articles);
    }

    @Override
    public final boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public final long getItemId(int position) {
      Article article = (Article) this.getItem(position);
      // A missing item gets the id -1.
      return article != null ? article.id : -1L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        convertView = inflater.inflate(R.layout.more_panel_list_item, parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        // Recycled rows reuse the holder stored in their tag, so findViewById runs only once per
        // inflated row.
        holder = (ViewHolder) convertView.getTag();
      }

      Article article = (Article) this.getItem(position);
      TextView title = holder.titleView;
      // Every row's background is reset, since recycled rows may carry an earlier background.
      title.setBackgroundColor(0);
      Object[] formatArgs = new Object[]{"", article.title};
      // Formatting "" and the title gives just the title; a null title prints as "null".
      title.setText(String.format("%s%s", formatArgs));
      return convertView;
    }

    final class ViewHolder {
      public final TextView titleView;

      public ViewHolder(View convertView) {
          // The icon view is hidden when the holder is made, so recycled rows stay without an
          // icon.
          convertView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);

          this.titleView = convertView.findViewById(R.id.itemTitleTV);
      }
    }
  }
}
