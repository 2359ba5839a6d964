/*
 * Holds one book as the screens use it: ids, title, cover URL, publication data, rating, author,
 * distance, a comment with the reviewer's nickname, review and user ids, and a list of Commtent.
 * Every value except the list is kept as text, with plain getters and setters.
 */
package com.Zenvonia.domain;

import java.util.List;

public class BookBean {

	private String id;
	private String title;
	/**
	 * Cover URL; ImageAdapter uses it both as the download address and as the cell's view tag, so
	 * null or blank shows the placeholder.
	 */
	private String images;
	private String pubdate;
	private String publisher;
	/**
	 * Rating kept as text; BorrowUserBookListViewAdapter parses it with Float.valueOf and halves
	 * it, e.g. "8.6" gives 4.3 stars.
	 */
	private String average;
	private String author;
	private String distance;
	/**
	 * One comment text shown in the borrower's book list, separate from the commtents list.
	 */
	private String commtent;
	private String nickname;
	private String reviewsid;
	private String userid;
	private List<Commtent> commtents;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getAverage() {
		return average;
	}

	public void setAverage(String average) {
		this.average = average;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCommtent() {
		return commtent;
	}

	public void setCommtent(String commtent) {
		this.commtent = commtent;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getReviewsid() {
		return reviewsid;
	}

	public void setReviewsid(String reviewsid) {
		this.reviewsid = reviewsid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setCommtents(List<Commtent> commtents) {
		this.commtents = commtents;
	}
}
