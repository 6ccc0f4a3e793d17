/*
 * Backs a list view with article titles. getCount and getArticle treat a null list as empty.
 * getView inflates a row only when there is no view to recycle, and keeps that row's title
 * TextView in a holder stored as the view's tag.
 */
package com.freshchat.consumer.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.beans.Article;

import java.util.List;

public class ArticleAdapter extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private       List<Article> articles;

	public ArticleAdapter(Context context, List<Article> articles) {
		this.context = context;
		this.articles = articles;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns null only when the list itself is null; an out-of-range position still throws from
	 * List.get.
	 */
	public Article getArticle(int position) {
		return (articles != null ? articles.get(position) : null);
	}

	@Override
	public int getCount() {
		return articles != null ? articles.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getArticle(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the article's id parsed as a decimal long, so a non-numeric id throws
		// NumberFormatException here.
		return Long.parseLong(articles.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleViewHolder articleViewHolder;
		// A null convertView means there is no row to recycle; otherwise the holder kept in its
		// tag saves repeating findViewById for every bind.
		if (convertView == null) {
			articleViewHolder = new ArticleViewHolder();
			convertView = inflater.inflate(R.layout.freshchat_listitem_article, parent, false);
			articleViewHolder.title = (TextView) convertView.findViewById(R.id.freshchat_article_listitem_title);
			convertView.setTag(articleViewHolder);
		} else {
			articleViewHolder = (ArticleViewHolder) convertView.getTag();
		}

		Article article = articles.get(position);
		String title = article.getTitle();
		articleViewHolder.title.setText(title);
		return convertView;
	}

	static class ArticleViewHolder {
		TextView title;
	}
}
