/*
 * Shows one article in a WebView by filling an HTML template asset with the article's fields, and
 * lets the reader load and post comments over the HTTP API. newInstance stores the arguments and
 * onCreate reads them back. onViewCreated wires the listeners, then either renders at once when
 * the article has content or starts ServiceUpdateArticle, whose EventArticleUpdate comes back
 * through the bus to onArticleUpdate and renders then. Rendering runs loadArticle; comments go
 * from fetch to workComments (parsed off the UI thread) to drawComments. Bus events only arrive
 * between registration in onCreate and unregistration in onDestroy.
 */
package com.zalranor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalranor.api.Api;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventArticleUpdate;
import com.zalranor.database.Article;
import com.zalranor.database.Comment;
import com.zalranor.service.ServiceUpdateArticle;
import com.zalranor.style.Style;
import com.zalranor.utils.Settings;
import com.zalranor.utils.Utils;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSingleArticle extends Fragment {
	/**
	 * Public, unlike the other views; it is assigned in onCreateView, so it is null until the view
	 * exists.
	 */
	public WebView webView;
	private LinearLayout footer;
	private TextView dealButton, submit, rega, showComments;
	private EditText name, email, comment;
	private LinearLayout commentsContainer;
	private ProgressBarCircularIndeterminate progress, progressComments;
	private ScrollView scrollView;
	private Utils utils;
	private Settings settings;
	private Api api;
	private Style style;
	/**
	 * When true, loadArticle fetches comments after rendering and onPageFinished scrolls to the
	 * bottom instead of leaving the page at the top.
	 */
	private Boolean goToComment = false;
	private Article article;
	/**
	 * When true, the template width is two thirds of the display width instead of the full width.
	 */
	private Boolean asFragment = false;

	/**
	 * Arguments go into a Bundle rather than fields so they survive fragment re-creation; Article
	 * therefore has to be Serializable.
	 */
	public static FragmentSingleArticle newInstance(Article article,
			Boolean asFragment, Boolean goToComment) {
		FragmentSingleArticle myFragment = new FragmentSingleArticle();
		Bundle args = new Bundle();
		args.putSerializable("ARTICLE", article);
		args.putBoolean("ASFRAGMENT", asFragment);
		args.putBoolean("GOTOCOMMENT", goToComment);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here so onArticleUpdate can receive service results; paired with unregister
		// in onDestroy.
		BusProvider.getInstance().register(this);
		style = new Style(getActivity());
		// getArguments() is used without a null check, so the fragment has to be built through
		// newInstance.
		article = (Article) getArguments().getSerializable("ARTICLE");
		asFragment = getArguments().getBoolean("ASFRAGMENT");
		goToComment = getArguments().getBoolean("GOTOCOMMENT");
		utils = new Utils(getActivity());
		settings = new Settings(getActivity());
		api = new Api(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_singlearticle,
				container, false);
		webView = (WebView) layout.findViewById(R.id.article_webview);
		scrollView = (ScrollView) layout.findViewById(R.id.article_scrollview);
		dealButton = (TextView) layout.findViewById(R.id.footer_deal);
		footer = (LinearLayout) layout.findViewById(R.id.article_footer);
		commentsContainer = (LinearLayout) layout
				.findViewById(R.id.article_comments_container);
		progress = (ProgressBarCircularIndeterminate) layout
				.findViewById(R.id.progress);
		progressComments = (ProgressBarCircularIndeterminate) layout
				.findViewById(R.id.progress_comments);
		rega = (TextView) layout.findViewById(R.id.article_rega);
		submit = (TextView) layout.findViewById(R.id.article_comment_submit);
		name = (EditText) layout.findViewById(R.id.article_comment_name);
		email = (EditText) layout.findViewById(R.id.article_comment_email);
		comment = (EditText) layout.findViewById(R.id.article_comment_comment);
		showComments = (TextView) layout
				.findViewById(R.id.article_show_comments);

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs here and not in onCreate because it needs the views looked up in onCreateView.
		initTextSize();
		MaterialRippleLayout.on(dealButton).rippleOverlay(true)
				.rippleHover(true)
				.rippleColor(getResources().getColor(R.color.white))
				.rippleAlpha(0.2f).rippleDuration(150).create();
		MaterialRippleLayout.on(submit).rippleOverlay(true).rippleHover(true)
				.rippleColor(getResources().getColor(R.color.green))
				.rippleAlpha(0.2f).rippleDuration(150).create();
		MaterialRippleLayout.on(showComments).rippleOverlay(true)
				.rippleHover(true)
				.rippleColor(getResources().getColor(R.color.green))
				.rippleAlpha(0.2f).rippleDuration(150).create();

		dealButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				utils.openUrl(article.getMobileAppLink(), true, false);
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order (name, email, comment) and stop at the first failure with a
				// toast. Name and comment need at least 4 characters, so "Ann" (length 3) is
				// rejected.
				if (name.getText().toString().length() <= 3) {
					utils.showToast("Dein Name scheint zu kurz...");
				} else if (!utils.isValidEmail(email.getText().toString())) {
					utils.showToast("Deine Email Adresse ist ungültig...");
				} else if (comment.getText().toString().length() <= 3) {
					utils.showToast("Dein Kommentar scheint zu kurz...");
				} else {
					sendComment(name.getText().toString(), email.getText()
							.toString(), comment.getText().toString());
				}
			}
		});

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
													String urlNewString) {

				// the article template links here to jump to the comments
				if (urlNewString
						.equalsIgnoreCase("http://www.scrolltocomments.de/")) {
					// Instead of navigating, the scroll view jumps to the footer and the comments
					// are fetched.
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					loadComments();
				} else {
					// Every other link opens in this same WebView unless the user's setting sends
					// it to an external browser.
					if (!settings.getExternalBrowser()) {
						webView.loadUrl(urlNewString);
					} else {
						utils.openUrl(urlNewString, false, false);
					}
				}

				// Returning true tells the WebView the URL was handled here, so it never navigates
				// on its own; each branch above does its own loading.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				Handler handler = new Handler();
				// Deferred through the UI thread's handler rather than run inline; it reveals the
				// footer and, for goToComment, moves the scroll view to the bottom.
				handler.postDelayed(new Runnable() {
					public void run() {
						footer.setVisibility(View.VISIBLE);
						if (goToComment) {
							scrollView.fullScroll(View.FOCUS_DOWN);
						}

					}
				}, 1);

			}
		});

		// Null content means the full article has not been fetched yet; updateArticle asks the
		// service for it, and rendering happens later in onArticleUpdate.
		if (article.getContent() != null) {
			showContent(false);
		} else {
			updateArticle();
		}
	}

	/**
	 * Sets the comment button label from the article's comment count, then starts rendering;
	 * passing true also fetches comments at once.
	 */
	private void showContent(boolean loadComments) {

		// The count is a String. "0" gives the no-comments label and no click listener, so the
		// button does nothing. "1" switches to the singular label, and "5" gives "-- 5 Kommentare
		// (einblenden) --".
		if (article.getComment_count().equalsIgnoreCase("0")) {
			showComments.setText("-- noch keine Kommentare vorhanden --");
		} else {
			showComments.setText("-- " + article.getComment_count()
					+ " Kommentare (einblenden) --");
			if (article.getComment_count().equals("1")) {
				showComments.setText("-- " + article.getComment_count()
						+ " Kommentar (einblenden) --");
			}

			showComments.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					loadComments();
				}
			});
		}

		// An AsyncTask instance can execute only once, so each render creates a new one.
		new loadArticle().execute();

		if (loadComments) {
			loadComments();
		}
	}

	/**
	 * Hides the button and shows the comment spinner while the request runs. A failure puts the
	 * button back so the user can retry; a success hands the raw text to workComments.
	 */
	private void loadComments() {
		showComments.setVisibility(View.GONE);
		progressComments.setVisibility(View.VISIBLE);
		AsyncHttpClient client = api.getHttpClient();
		client.get(api.getCommentApi() + "/" + article.getId(),
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseString, Throwable throwable) {
						utils.showToast("Das hätte nicht passieren dürfen...\nProbiere es nochmal.");
						progressComments.setVisibility(View.GONE);
						showComments.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  String responseString) {
						// Parsing runs in the background; workComments then calls drawComments on
						// the UI thread.
						new workComments(responseString).execute();
					}
				});
	}

	/**
	 * Posts the form fields under data[...] keys to the article's comment endpoint. The spinner
	 * shown before the request is hidden in onFinish, which runs after either success or failure.
	 */
	private void sendComment(String name, String email, String msg) {
		RequestParams params = new RequestParams();
		params.add("data[author]", name);
		params.add("data[author_email]", email);
		params.add("data[comment_content]", msg);

		AsyncHttpClient client = api.getHttpClient();
		progress.setVisibility(View.VISIBLE);
		client.post(api.getArticleApi() + "/" + article.getId() + "/comment",
				params, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseString, Throwable throwable) {
						utils.showToast("Das hätte nicht passieren dürfen...\nProbiere es nochmal.");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  String responseString) {
						try {
							JSONObject o = new JSONObject(responseString);
							// Only status "ok" (any case) counts as success. The form is cleared
							// only on this path, so on any failure the typed text stays for
							// another try.
							if (o.optString("status")
									.equalsIgnoreCase("ok")) {
								JSONObject data = o.optJSONObject("data");
								utils.showToast(data.optString("message"));
								// Qualified because sendComment's parameters name and email shadow
								// the EditText fields of the same names.
								FragmentSingleArticle.this.name.setText("");
								FragmentSingleArticle.this.email.setText("");
								FragmentSingleArticle.this.comment.setText("");
							} else {
								utils.showToast("Das hätte nicht passieren dürfen...\nProbiere es nochmal.");
							}
						} catch (Exception e) {
							utils.showToast("Das hätte nicht passieren dürfen...\nProbiere es nochmal.");
						}
					}

					@Override
					public void onFinish() {
						progress.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Turns the comment API's JSON into Comment objects in the background. onPreExecute clears the
	 * container first, so loading comments again replaces the rows instead of appending
	 * duplicates.
	 */
	private class workComments extends AsyncTask<Void, Void, ArrayList<Comment>> {
		private String json;

		public workComments(String json) {
			this.json = json;
		}

		@Override
		protected ArrayList<Comment> doInBackground(Void... params) {
			ArrayList<Comment> commentList = new ArrayList<>();
			try {
				JSONObject obj = new JSONObject(json);
				// If status is not "ok", an empty list is returned; drawComments then adds no rows
				// but still hides the spinner and shows the container. A parse exception returns
				// whatever entries were built before it.
				if (obj.optString("status").equalsIgnoreCase("ok")) {
					JSONArray data = obj.optJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject o = data.getJSONObject(i);
						JSONObject author = o.optJSONObject("author");
						Comment c = new Comment();
						c.setId(o.optLong("ID"));
						c.setPost_ID(o.optString("post_ID"));
						c.setDate(o.optString("date"));
						c.setContent(o.optString("content"));
						c.setParent(o.optString("parent"));
						c.setAuthorEmail(author.optString("email"));
						c.setAuthorId(author.optString("ID"));
						c.setAuthorName(author.optString("name"));
						commentList.add(c);
					}
				}
			} catch (Exception e) {
			}
			return commentList;

		}

		@Override
		protected void onPostExecute(ArrayList<Comment> result) {
			drawComments(result);
		}

		@Override
		protected void onPreExecute() {
			commentsContainer.removeAllViews();
		}
	}

	/**
	 * Adds one inflated row per comment, in list order, with text sizes taken from Style.
	 */
	private void drawComments(ArrayList<Comment> commentList) {
		for (int i = 0; i < commentList.size(); i++) {
			Comment c = commentList.get(i);
			View v = LayoutInflater.from(commentsContainer.getContext()).inflate(
					R.layout.entry_comment, null);
			TextView aName = (TextView) v.findViewById(R.id.comment_author);
			TextView date = (TextView) v.findViewById(R.id.comment_date);
			TextView comment = (TextView) v.findViewById(R.id.comment_comment);
			aName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					style.getCommentAuthor());
			date.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					style.getCommentDate());
			comment.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					style.getCommentText());
			aName.setText(c.getAuthorName());
			date.setText(c.getTime());
			comment.setText(c.getContent());
			commentsContainer.addView(v);
		}
		progressComments.setVisibility(View.GONE);
		commentsContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * The article goes to the service as an extra. The spinner shown here stays visible until
	 * onArticleUpdate hides it.
	 */
	private void updateArticle() {
		progress.setVisibility(View.VISIBLE);
		Intent i = new Intent(getActivity(), ServiceUpdateArticle.class);
		i.putExtra("ARTICLE", article);
		getActivity().startService(i);
	}

	/**
	 * onPreExecute reads the display width and the template on the UI thread, doInBackground
	 * replaces the placeholders, and onPostExecute loads the HTML or shows a toast when the result
	 * is null.
	 */
	private class loadArticle extends AsyncTask<Void, Void, String> {
		private String toLoad = "";
		private int width = 0;

		@Override
		protected void onPreExecute() {

			progress.setVisibility(View.VISIBLE);
			final Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			final Point size = new Point();
			display.getSize(size);
			// Width is in pixels. With asFragment, a 1080-pixel display gives (1080 * 2) / 3 =
			// 720.
			this.width = size.x;
			if (asFragment) {
				this.width = (size.x * 2) / 3;
			}

			// If the asset cannot be opened this is null, the first replace in doInBackground
			// throws, the exception is caught, and the null result leads to the failure toast.
			toLoad = loadAssetTextAsString(getActivity(), "standard.txt");

		}

		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			try {
				// replaceAll reads its first argument as a regex, but '!' is not special there, so
				// the placeholder matches literally.
				toLoad = toLoad.replaceAll("!contentWidth!", "" + width);
				toLoad = toLoad.replace("!contentFontSize!",
						"" + style.getArticleTitle());
				toLoad = toLoad.replaceAll("!articleImage!",
						article.getThumbnail());
				toLoad = toLoad.replace("!title!", article.getTitle());
				toLoad = toLoad.replace("!author!", article.getAuthorName());
				toLoad = toLoad.replace("!date!", article.getTime());
				toLoad = toLoad.replace("!commentCounter!",
						article.getComment_count());
				// Content is substituted last, so placeholder-like text inside the article body is
				// never replaced. Any null field makes replace throw, and the catch below turns
				// that into a null result.
				toLoad = toLoad.replace("!content!", article.getContent());
				s = (toLoad);
			} catch (Exception ignored) {

			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			progress.setVisibility(View.GONE);
			if (result != null) {
				webView.loadDataWithBaseURL(null, result, "text/html; charset=UTF-8", "utf-8", null);
				// Without goToComment the page is reset to the top and focused; with it, comments
				// are fetched, and onPageFinished handles the scrolling.
				if (!goToComment) {
					webView.scrollTo(0, 0);
					webView.requestFocus();
				} else {
					loadComments();
				}
			} else {
				utils.showToast("Konnte Artikel " + article.getTitle()
						+ " leider nicht laden.");
			}
		}
	}

	/**
	 * All form inputs and buttons share the single regular comment size from Style.
	 */
	private void initTextSize() {
		rega.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				style.getCommentRegular());
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				style.getCommentRegular());
		email.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				style.getCommentRegular());
		comment.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				style.getCommentRegular());
		submit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				style.getCommentRegular());
		dealButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				style.getCommentRegular());
		showComments.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				style.getCommentRegular());
	}

	/**
	 * Reads a UTF-8 asset line by line and joins the lines with '\n' only between them, so
	 * "a\r\nb\n" becomes "a\nb". After logging an IOException it returns null.
	 */
	private String loadAssetTextAsString(Context context, String name) {
		BufferedReader in = null;
		try {
			StringBuilder buf = new StringBuilder();
			final InputStream is = context.getAssets().open(name);
			in = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String str;
			boolean isFirst = true;
			while ((str = in.readLine()) != null) {
				if (isFirst) {
					isFirst = false;
				} else {
					buf.append('\n');
				}
				buf.append(str);
			}
			return buf.toString();
		} catch (final IOException e) {
			Log.e("zalranor", "Error opening asset " + name);
		} finally {
			// `in` is still null if opening failed, so only a reader that was created gets closed,
			// on both the success and the error path.
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					Log.e("zalranor", "Error closing asset " + name);
				}
			}
		}

		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the register call in onCreate, so no events arrive after destruction.
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Otto calls subscribers on the posting thread, so the view work is moved to the UI thread.
	 * The id check ignores updates for other articles.
	 */
	@Subscribe
	public void onArticleUpdate(final EventArticleUpdate event) {
		if (article.getId().equals(event.article.getId())) {
			// The replacement article carries the fetched content, so showContent can now render
			// it.
			article = event.article;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					showContent(false);
				}
			});
		}
	}


}
