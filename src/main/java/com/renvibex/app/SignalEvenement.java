/*
 * Lets a user report an event of a chosen category at a nearby transit stop. It reads nearby stops
 * from a local SQLite database, lets the user pick a stop, line and destination, a category and an
 * optional comment, and hands them to an EnvoieJson task. onCreate reads a position, an optional
 * category JSON and terms text from the launching intent, then init wires the views and calls
 * loadInformation, which fills the three spinners in the order stop, line, destination. Selecting
 * a stop reloads lines and destinations, and selecting a line reloads destinations. The send
 * button reads the stored selections and the coordinates last read by getDest, while location
 * callbacks only update latitude, longitude and positionFind.
 */
package com.renvibex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own LocationListener in onResume; the callbacks only store the fix, which the
 * spinners use at the next loadInformation call.
 */
public class SignalEvenement extends Activity implements LocationListener {

	/**
	 * Screen density factor, written in init from the display metrics; being static, it holds the
	 * value of the last instance that ran init.
	 */
	public static float scale;
	/**
	 * Pathway de la database
	 */
	public static String DB_PATH = "/data/data/com.renvibex.app/databases/";
	/**
	 * Nom de la database
	 */
	public static String DB_NAME = "tpgfinal.db";
	/**
	 * Concatenation du path et du nom
	 */
	public static String DB_NAME_PATH = DB_PATH + DB_NAME;

	/**
	 * Short category keys gathered into allCat; the send path uses the allTagCategories values
	 * instead.
	 */
	static String CAT_CONTROLEUR = "controleur";
	static String CAT_MUSICIEN = "musicien";
	static String CAT_ACCIDENT = "accident";
	static String CAT_MENDIAN = "mendian";
	static String[] allCat = { CAT_CONTROLEUR, CAT_ACCIDENT, CAT_MUSICIEN,
			CAT_MENDIAN };

	/**
	 * Parallel arrays: index i of allCategories, allTagCategories, allImagesCategories and
	 * allNomCategories describes one category, e.g. index 1 is shown as Bagarre, sent as bagarre,
	 * drawn with the cowboy drawable and grouped under Delinquance. parseJson replaces all four
	 * together, and being static the replacements outlive this activity instance.
	 */
	public static String[] allCategories = { "Controleurs", "Bagarre",
			"Fraudeur", "Mauvaises odeurs", "Perturbateur", "Pick-Pocket",
			"Mendiant", "Musicien", "Usager bruyant", "Accident", "Retard",
			"Vehicule surcharge" };
	public static String[] allTagCategories = { "controleurs", "bagarre",
			"fraudeur", "odeurs", "perturbateur", "pickpocket", "mendiant",
			"musicien", "bruit", "accident", "retard", "surcharge" };
	/**
	 * Drawable resource names looked up by name with getIdentifier; a name with no matching
	 * drawable falls back to no_image.
	 */
	public static String[] allImagesCategories = { "policeman", "cowboy",
			"cowboy", "cowboy", "cowboy", "cowboy", "indian", "indian",
			"indian", "worker", "worker", "biker" };
	/**
	 * Group labels; init shows the first one on bCat2 until parseJson or the category dialog
	 * writes a category name there.
	 */
	public static String[] allNomCategories = { "C", "Delinquance",
			"Delinquance", "Delinquance", "Delinquance", "Delinquance",
			"Inconfort", "Inconfort", "Inconfort", "Problemes", "Problemes",
			"Surcharge" };

	/**
	 * Titre de la boite de dialogue des commentaires
	 */
	public static String AJOUTER_COMMENTAIRE = "Ajouter un commentaire";

	/**
	 * Base de donneé
	 */
	private SQLiteDatabase db;
	/**
	 * Objet facilitant les requetes à la base de donnée via its db
	 */

	private EasyQuery easyQ;
	/**
	 * ScrollView contenant toutes les composants
	 */
	private ScrollView sV;
	/**
	 * Spinner des arrets
	 */
	private Spinner spinnerArret;
	/**
	 * Spinner des lignes
	 */
	private Spinner spinnerLine;
	/**
	 * Spinner des destinations
	 */
	private Spinner spinnerDest;

	/**
	 * Loading indicator that init hides once the spinners are filled.
	 */
	private ProgressBar progressDatabase;
	/**
	 * Vecteur contenant tout les arrets proches
	 */
	public Vector<String> sArretProche;
	/**
	 * Importe la base de donnée
	 */
	private DataBaseHelper importdb;
	/**
	 * Ajout d'un commentaire
	 */
	private ImageButton bCom;
	/**
	 * Both category buttons open DIALOG_CAT; bCat shows the group image of the chosen category and
	 * bCat2 its label.
	 */
	private ImageButton bCat;
	private Button bCat2;
	/**
	 * Bouton retour
	 */
	private ImageButton bBack;
	/**
	 * Bouton envoi
	 */
	public Button bEnvoi;
	/**
	 * Bouton dans le bus
	 */
	private Button bDansBus;
	/**
	 * Bouton hors du bus
	 */
	private Button bHorsBus;
	/**
	 * Bouton réessayer
	 */
	private Button bConnexion;
	/**
	 * Obtained in onResume and used in onPause to remove this listener.
	 */
	private LocationManager lm;
	/**
	 * Adapters built on allDestCrt and allLinesCrt; the selection listeners refill those vectors
	 * in place and then notify these adapters.
	 */
	private DestAdapter destAdapter;
	private LazyAdapterAlert la;
	/**
	 * Image header
	 */
	private ImageView imv;
	/**
	 * Boite de dialogue
	 */
	AlertDialog alertDialog;
	/**
	 * Ajout de commentaire
	 */
	public Button publierCommentaireButton;
	/**
	 * Nom de l'arret courant
	 */
	public String arretCrt = "";
	/**
	 * Ligne de l'arret courant
	 */
	public String ligneCrt = "";
	/**
	 * DEstination courante
	 */
	public String destCrt = "";
	/**
	 * String contenant le commentaire
	 */
	private String commentaire = "";
	/**
	 * Enregistre la derniere position dans le spinner des destination
	 */
	private int lastDestPosition = 0;
	/**
	 * Enregistre la derniere position dans le spinner des lignes
	 */
	public int lastPosition;
	/**
	 * Vecteur de toutes les lignes pour un arret
	 */
	private Vector<String> allLinesCrt;
	/**
	 * Vecteur de toutes les destination pour une ligne
	 */
	private Vector<String> allDestCrt;

	/**
	 * Envoie la longitude
	 */
	private String lgEnvoi;
	/**
	 * Envoie la laitude
	 */
	private String laEnvoi;
	/**
	 * Longitude position
	 */
	private Double longitude = 6.147544;
	/**
	 * Nombre maximum d'arrets proches
	 */
	private final int limitAret = 30;
	/**
	 * Latitude position
	 */
	private Double latitude = 46.206108;
	/**
	 * la position a bel et bien ete trouvé
	 */
	public boolean positionFind = false;

	private WaitingLocalization loadingTask;

	/**
	 * Reference to this activity, set in init and passed to EnvoieJson from inside the anonymous
	 * listener, where this would mean the listener.
	 */
	private SignalEvenement sE;

	private String myPath = DB_PATH + DB_NAME;

	CharSequence[] items;

	/**
	 * Builders kept as fields: dialogbuilder makes the comment dialog, dialogbuilder2 the category
	 * list and builder the terms dialog.
	 */
	AlertDialog.Builder dialogbuilder;
	/**
	 * Progress dialog created by the WaitingLocalization constructor and shown in its
	 * onPreExecute.
	 */
	ProgressDialog dialog;
	AlertDialog.Builder dialogbuilder2;
	AlertDialog.Builder builder;
	/**
	 * Raw category JSON from the intent extra json; when present, init passes it to parseJson.
	 */
	private String categorieJson;
	/**
	 * Labels of the category dialog, each built as group name, colon and category name, e.g.
	 * Delinquance : Bagarre; filled only by parseJson.
	 */
	public String[] allNometCat;
	/**
	 * Layout des destinations
	 */
	private LinearLayout llDestination;
	/**
	 * Banniere quand il n'y a pas de connexion
	 */
	private LinearLayout llConnexion;
	/**
	 * Layout du bouton envoi
	 */
	private RelativeLayout rEnvoi;

	/**
	 * A tag from allTagCategories, which parseJson and the category dialog replace; the tag is what
	 * gets sent.
	 */
	private String categorie = allTagCategories[0];

	/**
	 * la connexion a internet
	 */
	private boolean isConnected = true;

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private final static int DIALOG_COMMENTAIRE = 1;
	private final static int DIALOG_CAT = 2;
	/**
	 * Terms text from the condition extra; the conditions menu item shows it only when it is not
	 * empty.
	 */
	private String condition = "";
	AlertDialog dialogCondition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert);
		Bundle extras = getIntent().getExtras();
		builder = new AlertDialog.Builder(this);

		// Without extras the field defaults for latitude and longitude stay in use.
		if (extras != null) {
			String valueLong = extras.getString("longitude");
			String valueLat = extras.getString("latitude");
			categorieJson = extras.getString("json");
			// Double.valueOf throws NullPointerException on a missing extra and
			// NumberFormatException on non-numeric text, so when extras exist both coordinates
			// must be present.
			longitude = Double.valueOf(valueLong);
			latitude = Double.valueOf(valueLat);
			condition = extras.getString("condition");
			
		}
		imv = (ImageView) findViewById(R.id.imageHeader);
		imv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		sV = (ScrollView) findViewById(R.id.scrollView1);
		progressDatabase = (ProgressBar) findViewById(R.id.progressChargement);

		// init runs last because it looks up views in the layout set above and reads categorieJson
		// stored from the extras.
		init();
	}

	/**
	 * Expects an object whose tags array holds objects with categoryName, groupImage, categoryTag
	 * and groupName, rebuilds the four parallel category arrays from it, then selects the first
	 * category on both buttons.
	 */
	private void parseJson(String json) {
		try {

			JSONObject jObj = new JSONObject(json);

			JSONArray categorieJ = jObj.getJSONArray("tags");

			// The arrays are replaced before the loop, so a JSONException part way leaves the
			// remaining slots null; an empty tags array makes index 0 below throw
			// ArrayIndexOutOfBoundsException, which the catch does not handle.
			allCategories = new String[categorieJ.length()];
			allImagesCategories = new String[categorieJ.length()];
			allNomCategories = new String[categorieJ.length()];
			allTagCategories = new String[categorieJ.length()];
			for (int i = 0; i < categorieJ.length(); i++) {
				JSONObject c = categorieJ.getJSONObject(i);

				String nom = c.getString("categoryName");

				String imageGroupe = c.getString("groupImage");
				String tag = c.getString("categoryTag");
				String nomCategorie = c.getString("groupName");

				allCategories[i] = nom;
				allImagesCategories[i] = imageGroupe;
				allNomCategories[i] = nomCategorie;
				allTagCategories[i] = tag;

			}
			categorie = allTagCategories[0];
			allNometCat = new String[allNomCategories.length];
			for (int i = 0; i < allNomCategories.length; i++)
				allNometCat[i] = allNomCategories[i] + " : " + allCategories[i];
			// getIdentifier returns 0 when no drawable has that name, hence the no_image fallback.
			int id = getApplicationContext().getResources().getIdentifier(
					allImagesCategories[0], "drawable",
					getApplication().getPackageName());
			if (0 == id) 
				id = R.drawable.no_image;
			
			bCat.setImageResource(id);
			bCat2.setText(allCategories[0]);

		} catch (JSONException e) {
			Log.e("log_tag", "Error:  " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fonction permettant d'initialiser totu les composants de la vue
	 */
	public void init() {
		// Opens the database through DataBaseHelper; easyQ wraps this handle, so it must exist
		// before loadInformation runs.
		DataBaseHelper dbh = new DataBaseHelper(this);
		db = dbh.getDb();
		sE = this;

		rEnvoi = (RelativeLayout) findViewById(R.id.RelativeLayoutEnvoi);
		bConnexion = (Button) findViewById(R.id.buttonConnexion);
		bConnexion.setOnClickListener(myClickRetryListener);

		bBack = (ImageButton) findViewById(R.id.imageButtonBack);
		bEnvoi = (Button) findViewById(R.id.buttonEnvoi);
		bDansBus = (Button) findViewById(R.id.buttonDansBus);
		bHorsBus = (Button) findViewById(R.id.buttonHorsBus);
		bCom = (ImageButton) findViewById(R.id.buttonCommentaire);
		bCat = (ImageButton) findViewById(R.id.buttonCat);
		bCat2 = (Button) findViewById(R.id.buttonCat2);

		// Shows the first group label until parseJson replaces it with the first category name.
		bCat2.setText(allNomCategories[0]);

		bEnvoi.setOnClickListener(myClickEnvoi);

		// Starts in the in-bus state, matching the initial isDansBus value of true.
		bDansBus.setSelected(true);
		bDansBus.setOnClickListener(myClickBus);
		bHorsBus.setOnClickListener(myClickBus);
		llDestination = (LinearLayout) findViewById(R.id.LinearLayoutDestination);
		llConnexion = (LinearLayout) findViewById(R.id.linearConnexion);
		// Runs after bCat and bCat2 are found because parseJson sets their image and text.
		if (categorieJson != null)
			parseJson(categorieJson);

		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bCom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_COMMENTAIRE);
			}
		});
		bCat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CAT);
			}
		});

		bCat2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CAT);
			}
		});

		scale = getApplicationContext().getResources().getDisplayMetrics().density;

		easyQ = new EasyQuery(db);
		spinnerArret = (Spinner) findViewById(R.id.spinnerArret);
		spinnerLine = (Spinner) findViewById(R.id.spinnerLine);
		spinnerDest = (Spinner) findViewById(R.id.spinner1);
		// Queries the database and fills the three spinners; needs easyQ and the spinners found
		// just above.
		loadInformation();

		// Affiche le contenu et masque le chargement.
		sV.setVisibility(View.VISIBLE);
		progressDatabase.setVisibility(View.GONE);
	}

	/**
	 * Retourne un vecteur à une dimenstion de tout les arrets proches
	 * 
	 * @return Vecteur contenant tous les arrets proches
	 */
	private Vector<String> getArretProches() {
		// Keeps column 0 of each row as a stop name until the cursor ends, limitAret (30) names
		// are kept, or a row's BustedAffichage.getDistance result is 1 or more; that row and all
		// rows after it are dropped. With no qualifying rows the vector is empty.
		Cursor cap = easyQ.getArretProche(longitude, latitude);
		cap.moveToFirst();
		Vector<String> sArretProches = new Vector<String>();
		int cmp = 0;
		while (!cap.isAfterLast() && cmp != limitAret) {

			Double lng = cap.getDouble(cap.getColumnIndex("lng"));
			Double lat = cap.getDouble(cap.getColumnIndex("lat"));
			Double d = BustedAffichage.getDistance(lng, lat);
			if (d >= 1)
				break;
			String arretC = cap.getString(0);
			sArretProches.add(arretC);
			cmp++;
			cap.moveToNext();
		}
		cap.close();
		return sArretProches;
	}

	/**
	 * Verifie wifi et connexion
	 * 
	 * @return true si tout est bon
	 */
	public boolean isOnline() {
		// Counts a network that is still connecting as online; with no active network
		// getActiveNetworkInfo returns null and the result is false. The result is also stored in
		// isConnected for setViewConnected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			isConnected = true;

		} else {
			isConnected = false;
		}
		return isConnected;
	}

	/**
	 * A reported problem forces the offline state without asking the system; otherwise the real
	 * network state is read. Either way the layout is switched to match.
	 */
	public void testConnexion(boolean problem) {
		if (problem)
			isConnected = false;
		else
			isOnline();
		setViewConnected();
	}

	/**
	 * Met en marche le layout connexion
	 */
	public void setViewConnected() {
		// Online shows the form and send bar and hides the retry banner; offline does the reverse.
		if (isConnected) {
			// affichege et connection
			sV.setVisibility(View.VISIBLE);
			llConnexion.setVisibility(View.GONE);
			rEnvoi.setVisibility(View.VISIBLE);

		} else {

			sV.setVisibility(View.GONE);
			llConnexion.setVisibility(View.VISIBLE);
			rEnvoi.setVisibility(View.GONE);

		}
	}

	/**
	 * Retourne un vecteur des lignes d'un arret
	 * 
	 * @param arretCrt
	 *            String du nom de l'arret
	 * @return Vecteur contenant toutes les lignes d'un certain arret
	 */
	private Vector<String> getLines(String arretCrt) {

		// Collects column 0 of every row for the given stop in cursor order; no rows gives an
		// empty vector.
		Cursor c = easyQ.getLine(arretCrt);
		c.moveToFirst();
		Vector<String> allLines = new Vector<String>();
		while (!c.isAfterLast()) {
			String line = c.getString(0);
			c.moveToNext();
			allLines.addElement(line);
		}
		c.close();
		return allLines;
	}

	/**
	 * Renvoie toutes les destination d'une ligne à un arret
	 * 
	 * @param arretCrt
	 *            nom de l'arret
	 * @param ligne
	 *            nom de la ligne
	 * @return Vecteur contenant toutes les destinations
	 */
	private Vector<String> getDest(String arretCrt, String ligne) {
		// Collects each row's dest value and overwrites lgEnvoi and laEnvoi with that row's lng
		// and lat, so after the loop they hold the last row's coordinates, which the send button
		// uses. With no rows they keep their previous values.
		Cursor c = easyQ.getDestinations(arretCrt, ligne);
		c.moveToFirst();
		Vector<String> allDest = new Vector<String>();
		while (!c.isAfterLast()) {

			String dest = c.getString(c.getColumnIndex("dest"));
			lgEnvoi = c.getString(c.getColumnIndex("lng"));
			laEnvoi = c.getString(c.getColumnIndex("lat"));
			c.moveToNext();
			allDest.addElement(dest);
		}
		c.close();
		return allDest;
	}

	/**
	 * Charge les arrets proches et met à jour les listes des composants des
	 * lignes et destinations
	 */
	public void loadInformation() {
		// Needs at least one nearby stop, since elementAt(0) throws on an empty vector; the first
		// stop becomes current before any spinner reports a selection.
		sArretProche = getArretProches();
		arretCrt = sArretProche.elementAt(0);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.row, R.id.weekofday, sArretProche);
		spinnerArret.setAdapter(adapter);
		spinnerArret
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// Keeps the previously chosen line index when the new stop has that many
						// lines; e.g. with lastPosition 2 and a stop with only 2 lines, the check
						// fails and ligneCrt keeps the old stop's line.
						arretCrt = sArretProche.elementAt(position);
						// allLinesCrt, la, allDestCrt and destAdapter are assigned later in this
						// method, so they must be set before the spinner reports its first
						// selection.
						allLinesCrt.removeAllElements();
						allLinesCrt.addAll(getLines(arretCrt));
						la.notifyDataSetChanged();
						if (lastPosition < allLinesCrt.size())
							ligneCrt = allLinesCrt.elementAt(lastPosition);
						allDestCrt.removeAllElements();
						allDestCrt.addAll(getDest(arretCrt, ligneCrt));
						destAdapter.notifyDataSetChanged();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});
		// Same lookup the stop listener does, run once here so the line spinner has data; get(0)
		// throws if the first stop has no lines.
		allLinesCrt = getLines(arretCrt);
		ligneCrt = allLinesCrt.get(0);
		la = new LazyAdapterAlert(this, allLinesCrt);
		spinnerLine.setAdapter(la);
		spinnerLine
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					// Une ligne a ete selectionné
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// lastPosition, not ligneCrt, picks the line that gets sent.
						lastPosition = position;
						// Destinations depend on both stop and line, so they reload on every line
						// change.
						ligneCrt = allLinesCrt.elementAt(position);
						allDestCrt.removeAllElements();
						allDestCrt.addAll(getDest(arretCrt, ligneCrt));
						destAdapter.notifyDataSetChanged();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});

		// This getDest call also sets the initial send coordinates.
		allDestCrt = getDest(arretCrt, ligneCrt);
		destAdapter = new DestAdapter(this, allDestCrt);
		spinnerDest.setAdapter(destAdapter);
		spinnerDest
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// lastDestPosition, not destCrt, picks the destination that gets sent.
						lastDestPosition = position;
						destCrt = allDestCrt.elementAt(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});

	}

	// Bouton réessayer la connexion
	private View.OnClickListener myClickRetryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Re-reads the network state and shows or hides the form accordingly.
			testConnexion(false);

		}
	};
	/**
	 * Composant du compteur des caractères
	 */
	private TextView tvSize;
	/**
	 * Live text of the comment field, updated on every keystroke; commentaire holds the validated
	 * text that is actually sent.
	 */
	String comCrt = "";

	/**
	 * Creer les differentes boites de dialogue notamment celui qui contient le
	 * commentaire
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id by the managed dialog mechanism; the returned dialog is reused for
		// later showDialog calls, with onPrepareDialog run before each display.
		AlertDialog dialogDetails = null;

		switch (id) {
		// boite des commentaires
		case DIALOG_COMMENTAIRE:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view carries the buttons and text field that onPrepareDialog binds.
			View dialogview = inflater.inflate(R.layout.dialog_layout, null);

			dialogbuilder = new AlertDialog.Builder(this);

			dialogbuilder.setTitle(AJOUTER_COMMENTAIRE);

			dialogbuilder.setView(dialogview);
			dialogDetails = dialogbuilder.create();
			break;
		// Choix de la categorie via le vrai menu
		case DIALOG_CAT:

			dialogbuilder2 = new AlertDialog.Builder(this);
			dialogbuilder2.setTitle(getString(R.string.categories));
			// allNometCat is filled only by parseJson, so the list labels come from the JSON
			// categories.
			dialogbuilder2.setItems(allNometCat,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// categorie briefly holds the image name for the drawable lookup, then
							// is overwritten with the tag at index which, so the tag is what
							// remains for sending.
							categorie = allImagesCategories[which];
							int id = getApplicationContext()
									.getResources()
									.getIdentifier(
											categorie,
											"drawable",
											getApplication()
													.getPackageName());
							if (0 == id) {
								id = R.drawable.no_image;
							}
							categorie = allTagCategories[which];
							bCat.setImageResource(id);
							bCat2.setText(allCategories[which]);
						}
					});
			dialogDetails = dialogbuilder2.create();

			break;

		default:
		}
		return dialogDetails;
	}

	/**
	 * Renseigne les differents bouttons de la boite de dialogue
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every display of the comment dialog, rebinding its buttons and restoring the
		// last validated text into the field.
		switch (id) {
		case DIALOG_COMMENTAIRE:
			alertDialog = (AlertDialog) dialog;
			Button validCommentaireButton = (Button) alertDialog
					.findViewById(R.id.btn_confirm);
			Button cancelbutton = (Button) alertDialog
					.findViewById(R.id.btn_effacer);
			publierCommentaireButton = (Button) alertDialog
					.findViewById(R.id.btn_publier);
			// Publishing from inside the dialog uses the same send listener as bEnvoi; that
			// listener copies comCrt into commentaire and dismisses the dialog before sending.
			publierCommentaireButton.setOnClickListener(myClickEnvoi);
			final EditText editCommentaire = (EditText) alertDialog
					.findViewById(R.id.editCommentaire);
			editCommentaire.setText(commentaire);
			editCommentaire.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					comCrt = s.toString();
					tvSize = (TextView) alertDialog.findViewById(R.id.imageHeader);
					// Shows the current length against 255, e.g. (12/255) after twelve characters.
					tvSize.setText("(" + s.length() + "/255)");
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Confirm keeps the typed text as commentaire for the next send without sending
			// anything.
			validCommentaireButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					commentaire = editCommentaire.getText().toString();
				}
			});
			// Clear drops both the saved and the live comment, so the next send carries an empty
			// comment.
			cancelbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					commentaire = "";
					comCrt = "";

				}
			});
			break;

		}

	}

	private View.OnClickListener myClickBus = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// isDansBus decides whether line and destination are sent; their views are hidden when
			// outside so the form matches what will be sent.
			if (v.getId() == bDansBus.getId()) {
				bDansBus.setSelected(true);
				bHorsBus.setSelected(false);
				isDansBus = true;
				spinnerLine.setVisibility(View.VISIBLE);
				llDestination.setVisibility(View.VISIBLE);
			} else {
				isDansBus = false;
				bDansBus.setSelected(false);
				bHorsBus.setSelected(true);
				spinnerLine.setVisibility(View.GONE);
				llDestination.setVisibility(View.GONE);
			}

		}
	};
	/**
	 * Read by myClickEnvoi: true sends line and destination with flag 1, false sends empty strings
	 * with flag 0.
	 */
	boolean isDansBus = true;

	private View.OnClickListener myClickEnvoi = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The same listener serves bEnvoi and the dialog's publish button; only the publish
			// button copies the live comment and closes the dialog.
			if (v.getId() == R.id.btn_publier) {
				commentaire = comCrt;
				alertDialog.dismiss();
			}
			String estDansLeBus;
			if (isDansBus)
				estDansLeBus = "1";
			else
				estDansLeBus = "0";
			EnvoieJson ej;
			if (isDansBus) {
				// Uses stored indexes: lastPosition into allLinesCrt and lastDestPosition into
				// allDestCrt.
				String nomLigne = allLinesCrt
						.elementAt(lastPosition);
				String destination = allDestCrt
						.elementAt(lastDestPosition);
				// lgEnvoi and laEnvoi come from the last getDest call, that is the last
				// destination row of the current stop and line.
				ej = new EnvoieJson(estDansLeBus, arretCrt, nomLigne,
						destination, commentaire, lgEnvoi.toString(),
						laEnvoi.toString(), categorie, sE);
			} else {

				ej = new EnvoieJson(estDansLeBus, arretCrt, "", "",
						commentaire, lgEnvoi.toString(), laEnvoi.toString(),
						categorie, sE);
			}

			ej.execute("a");

		}

	};

	/**
	 * Background wait for a first position fix: polls positionFind once per second off the UI
	 * thread, then reloads the spinners on the UI thread. The constructor must run before execute
	 * because it creates the ProgressDialog that onPreExecute shows.
	 */
	private class WaitingLocalization extends AsyncTask<Void, Integer, Boolean> {

		private WeakReference<SignalEvenement> mActivity = null;

		@Override
		protected void onPreExecute() {

			dialog.setMessage("Chargement de la position");
			dialog.show();
		}

		public WaitingLocalization(SignalEvenement pActivity) {

			this.link(pActivity);
			dialog = new ProgressDialog(pActivity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Ends only when onLocationChanged sets positionFind; with no fix it keeps sleeping.
			while (!positionFind) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return true;
		}

		public void link(SignalEvenement pActivity) {

			mActivity = new WeakReference<SignalEvenement>(pActivity);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so it can rebuild the spinners from the new latitude and
			// longitude.
			loadInformation();
			if (dialog.isShowing())
				dialog.dismiss();
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// Only stores the fix; nearby stops are recomputed at the next loadInformation call.
		latitude = location.getLatitude();
		longitude = location.getLongitude();

		positionFind = true;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// lm is set in onResume, which always runs before onPause, so it holds the manager these
		// updates were requested from.
		lm.removeUpdates(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is requested only when enabled, while the network and passive providers are
		// requested unconditionally; each request asks for updates at most every 10 * 1000 = 10000
		// ms with no minimum distance.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000,
					0, this);
		}
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000,
				0, this);
		lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10 * 1000,
				0, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retour = true;
		Intent i;

		switch (item.getItemId()) {
		// Choosing a city finishes this screen before starting DatasetActivity, so Back does not
		// return here.
		case R.id.action_choix_ville:

			i = new Intent(this, DatasetActivity.class);
			finish();
			startActivity(i);

			break;
		case R.id.action_site:
			i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.website.example"));
			startActivity(i);
			break;
		case R.id.action_facebook:
			i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/pages/Example-Page/000000000000000"));
			startActivity(i);
			break;
		case R.id.action_twitter:
			i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://twitter.com/exampleaccount"));
			startActivity(i);
			break;
		case R.id.action_conditions:
			// Shows the terms in a dialog only when the condition extra held non-empty text.
			if (!"".equals(condition)) {
				builder.setMessage(condition).setTitle(R.string.conditions);
				dialogCondition = builder.create();
				dialogCondition.show();
			}
			break;

		default:
			// false lets items not handled here reach the default handling.
			retour = false;
		}
		return retour;
	}

}
