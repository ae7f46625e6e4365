/*
 * Plain holder for a category's tag, drawable image id and display name. getIdImage returns the
 * value stored by setImageId.
 */
package com.renvibex.app;

public class Categorie {

	public Categorie(String tag, int imageId, String nom) {
		setTag(tag);
		setImageId(imageId);
		setNom(nom);
	}

	private String tag;
	private int imageId;
	private String nom;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getIdImage() {
		return imageId;
	}

	public void setImageId(int imageGroupe) {
		this.imageId = imageGroupe;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

}
