/*
 * Plain holder for one achievement, with id and score as ints and the other five fields as
 * strings. AchievementParser fills it through the setters in field order, and the getters return
 * the values as stored. Fields that were never set keep Java's defaults of zero and null.
 */
package com.ralnovio.seabattleworld;

public class AchievementRecord
{
	private int id;
	private String name;
	private String description;
	/**
	 * Kept as the raw text from the record; nothing here parses it as a date.
	 */
	private String date;
	private String imageName;
	private String text;
	private int score;
	
	public String getText() {
		return text;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDescription()
	{
		return description;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public int getScore()
	{
		return score;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public int getId()
	{
		return id;
	}

	public String getDate()
	{
		return date;
	}
}
