package fr.m2m.acquire.captureapi.model;

/**
 * Fournit l'extraction de données de sur la près-acquisition et l'acquisition d'une structure  de données M2K/Acquire. 
 *
 */
public interface IM2kData {
	
	/**
	 * Recherche de la version d'Acquire,
	 *  
	 * @return la version d'Acquire
	 */
	public String  getVersionAcquire();
	
	/**
	 * Recherche de la date d'acquisition
	 * 
	 * @return la date d'acquisition au format natif
	 */
	public String  getDateAcquis();
	
	/**
	 * Extrait la liste des rafales de tir ultrasons
	 * 
	 * @return les rafales de tir d'acquisition
	 */
	public IRafale[] getRafales();
	
	/**
	 * Extrait la rafale de tir ultrasons d'index <b>int  index</b>
	 * 
	 * @return la rafale de tir d'acquisitions
	 */
	public IRafale getRafales(final int index);
	
	/**
	 * Inteface extractant des données relative à l'acquisition.
	 * 
	 *
	 */
	public interface IAcquisition {
		/**
		 * Recherche de l'index de la trajectoire primaire de l'acquisition.   
		 *
		 * @return l'index de la trajectoire primaire de l'acquisition.
		 */
		public int getTrajPrimaire();
		
		/**
		 * Recherche de l'index de la trajectoire secondaire de l'acquisition.
		 *
		 * @return l'index de la trajectoire secondaire de l'acquisition.  
		 */
		public int getTrajSecondaire();
		
		/**
		 * Recherche si l'acquisition a une trajectoire secondaire.
		 * 
		 * @return vrai s'il y a une trajectoire secondaire.  
		 */
		public boolean getHasTrajSecondaire();
		
		/**
		 * Donne le N° série de l'appareil
		 * 
		 * @return  le N° série de l'appareil
		 */
		public int getDeviceSerial();
		
		/**
		 * Donne le type de l'appareil
		 * 
		 * @return le type de l'appareil
		 */
		public int getDeviceType();
		
		/**
		 * Donne le nombre de voies de l'appareil
		 * 
		 * @return le nombre de voies de l'appareil
		 */
		public int getDeviceNbVoies();
		
		/**
		 * Offset de la primaire, issu des trames Trajectoires
		 * 
		 * @return offset de la primaire, issu des trames Trajectoires
		 */
		double getOffsetColonne();
		
		/**
		 * Offset de la secondaire, issu des trames Trajectoires
		 * 
		 * @return offset de la secondaire, issu des trames Trajectoires
		 */
		double getOffsetLigne();
	
	}
	
	/**
	 * Inteface extractant des données issues de Paramètres mécanique pour une trajectoire (primaire ou secondaire) d'une matrice d'acquisition.
	 * 
	 *
	 */
	public interface IParametresMecanique {
		/**
		 * Interface extractant des parmètres de réglage d'un codeur associé à une  trajectoire (primaire ou secondaire).
		 * 
		 *
		 */
		public interface ICoder {
			/**
			 * Donne le nom du codeur.
			 *
			 * @return le nom du codeur.
			 */
			String getName();
			
			/**
			 * Donne la résolution du codeur.
			 *
			 * @return la résolution du codeur.
			 */
			double getResolution();
		}
		
		/**
		 * Interface extractant des parmètres de réglages d'une trajectoire (primaire ou secondaire) d'une matrice d'acquisition.
		 * 
		 *
		 */
		public interface ITrajectoire {
			
			/**
			 * Donne l'axe de la trajectoire (primaire ou secondaire) d'une matrice d'acquisition.
			 * 
			 * @return Donne l'axe de la trajectoire (primaire ou secondaire) d'une matrice d'acquisition. 	
			 */
			public String getAxe();

			/**
			 * Donne de la position de la trajectoire (primaire ou secondaire) en fin de balayage. 
			 * 
			 * @return la position de la trajectoire (primaire ou secondaire) en fin de balayage 
			 */
			public double getFin();
			
			/**
			 * Donne de la position de la trajectoire (primaire ou secondaire) en début de balayage. 
			 * 
			 * @return la position de la trajectoire (primaire ou secondaire) en début de balayage 
			 */
			public double getDebut();	
				
			/**
			 * Donne le pas en mm de la trajectoire (primaire ou secondaire) de l'acquisiton. 
			 * 
			 * @return le pas en mm de la trajectoire (primaire ou secondaire) de l'acquisiton
			 */
			public double getPas();	
			
		}
		
		/**
		 * Donne le nombre de codeurs associés à l'acquisition.
		 * 
		 * @return le nombre de codeurs associés à l'acquisition
		 */
		public int getCodersLength();
		
		/**
		 * Recherche les interfaces d'acces aux réglages des codeurs.
		 * 
		 * @return les interfaces d'acces aux réglages des codeurs
		 */
		public ICoder[] getCoders();
		
		/**
		 * Recherche l'interface d'acces aux réglages de la trajectoire d'index <b>int index</b>.
		 * 
		 * @param index l'index de la trajectoire
		 * @return l'interface d'acces aux réglages de la trajectoire
		 */
		public ITrajectoire getTrajectoires(final int index);
		
		/**
		 * Recherche la description du robot associé à l'acquisition.
		 *  
		 * @return la description du robot associé à l'acquisition
		 */
		public String getRobotDescription();
			
	}
	
	/**
	 * Inteface extractant des données de sur le contrôle.
	 * 
	 *
	 */
	public interface IControle{
		/**
		 * Extrait les informations de lla platine ultrason.
		 * 
		 *
		 */
		public interface IReperePlatine{
			/**
			 * Recherche l'offset en millimètre du repère de scanning (axe X du repère, Y du repère Pièce, en général le plus long)
			 * @return 	l'offset en millimètre du repère de scanning (axe X du repère, Y du repère Pièce, en général le plus long)
			 */
			public double getOffsetScanning();
			
			/**
			 * Recherche l'offset en millimètre du repère d'incrément (axe Y du repère, X du repère Pièce, en général le plus court)
			 * 
			 * @return l'offset en millimètre du repère d'incrément (axe Y du repère, X du repère Pièce, en général le plus court)
			 */
			public double getOffsetIncrement();
		}

		/**
		 * Inteface extractant des données de sur la pièce.
		 * 
		 *
		 */
		public interface IReperePiece{
			/**
			 * Codes returned by getTypeOrigine(); each origin has a plain and a reversed form,
			 * with 6 for a custom origin.
			 */
			public static int TYPEORIGINE_BORDER = 0 ;
			public static int TYPEORIGINE_BORDER_REVERSE = 1;
			public static int TYPEORIGINE_CENTER = 2;
			public static int TYPEORIGINE_CENTER_REVERSE = 3;
			public static int TYPEORIGINE_CORNER = 4;
			public static int TYPEORIGINE_CORNER_REVERSE = 5;
			public static int TYPEORIGINE_CUSTOM = 6;
			
			/**
			 * Recherche l'origine de la pièce : bord de l'aire, centre ou coin
			 * 
			 * @return l'origine de la pièce : bord de l'aire, centre ou coin
			 */
			public int getTypeOrigine();
			
			/**
			 * Recherche le type de coordonnées utilisées : cartésiennes ou cylindriques
			 * 
			 * @return le type de coordonnées utilisées : cartésiennes ou cylindriques
			 */
			public int getTypeCoord();
			
			/**
			 * Recherche l'offset en millimètre du repère Repère du point en 0 degrès
			 * 
			 * @return l'offset en millimètre du repère Repère du point en 0 degrès
			 */
			public double getOffsetX();
			
			/**
			 * Recherche le décalage en millimètre du point repère de la surface de la pièce, le zéro correspond à la peau de la pièce
			 * 
			 * @return  le décalage en millimètre du point repère de la surface de la pièce, le zéro correspond à la peau de la pièce
			 */
			public double getOffsetY();
			
			/**
			 * Recherche l'offset en millimètre du repère de la pièce. Le zéro de cet axe correspond au sommet de la sphère dans le système référentiel de la platine.
			 * 
			 * @return l'offset en millimètre du repère de la pièce. Le zéro de cet axe correspond au sommet de la sphère dans le système référentiel de la platine.
			 */
			public double getOffsetZ();
			
			/**
			 * Recherche l'offset en millimètre du R de la pièce en cylindrique. Le zéro de cet axe correspond à la surface de la pièce dans le système référentiel de la platine. 
			 * 
			 * @return l'offset en millimètre du R de la pièce en cylindrique. Le zéro de cet axe correspond à la surface de la pièce dans le système référentiel de la platine.
			 */
			public double getOffsetR();
	
			/**
			 * Recherche le rayon de la pièce quand elle a une forme non plane.
			 * 
			 * @return le rayon de la pièce quand elle a une forme non plane.
			 */
			public double getRayonPiece();
			
			/**
			 * Recherche le reverse de X : repère du point en 0° à l'intérieur de la pièce
			 * @return reverse de X : repère du point en 0° à l'intérieur de la pièce
			 */
			public boolean getReverseX();
			
			/**
			 * Recherche le cast de Y : sens du repère Pièce à l'inverse de celui du repère Platine
			 * @return cast de Y : sens du repère Pièce à l'inverse de celui du repère Platine
			 */
			public boolean getReverseY();
			
			/**
			 * Recherche le facteur de multiplication Y pour Reverse Y 
			 * @return facteur de multiplication Y pour Reverse Y 
			 */
			public int getCoeffYDefault();
			
			/**
			 * Recherche le facteur de multiplication X pour Reverse X
			 * @return facteur de multiplication X pour Reverse X
			 */
			public int getCoeffXDefault();

			/**
			 * Recherche l'offset en degrés du  point 0° en cylindrique.
			 * @return l'offset en degrés du  point 0° en cylindrique.
			 */
			public double getOffsetTheta();
		}

		/**
		 * Recherche l'interface d'acces aux données de la platine ultrason
		 * @return l'interface d'acces aux données de la platine ultrason
		 */
		public IReperePlatine getReperePlatine();
		
		
		/**
		 * Recherche l'interface d'acces aux données de la pièce.
		 * 
		 * @return l'interface d'acces aux données de le pièce.
		 */
		public IReperePiece getReperePiece();
		
		/**
		 * orientation de scanning non définie
		 */
		public static int SCANNINGORIENTATION_AXE_UNDEF = 0;
		/**
		 * scanning donné dans le repère X (murales, toits ou boites)
		 */
		public static int SCANNINGORIENTATION_AXE_X = 1;
		/**
		 * scanning donné dans le repère Y (rotors)
		 */
		public static int SCANNINGORIENTATION_AXE_Y = 2;
		/**
		 * scanning donné selon l'axe Theta
		 */
		public static int SCANNINGORIENTATION_AXE_THETA = 3;
		
		/**
		 * Returns one of the SCANNINGORIENTATION_AXE_ codes declared above.
		 */
		public int getScanningOrientation();

		/**
		 * Recherche l'indice dans l'enregistrement de la valeur du codeur de la trajectoire Ressource (balayage).
		 * 
		 * @return l'indice de la référence ressource dans la trame, position des codeurs par rapport au départ de la mesure. la première position est 0
		 */
		public int  getIndiceMechanicalReferenceColonne();
		
		/**
		 * réglage dynamique AScan chariot
		 * 
		 * @return réglage dynamique AScan chariot
		 */
		public int getDynamicAmplitude();
		
		/**
		 * Offset de la primaire, issu des trames Trajectoires, si 0, se référer à getOffsetColonne
		 * 
		 * @return offset de la primaire, issu des trames Trajectoires, si 0, se référer à getOffsetColonne
		 */
		double getOffsetCartoColonne();
		
		/**
		 * Offset de la secondaire, issu des trames Trajectoires, si 0, se référer à getOffsetLigne
		 * 
		 * @return offset de la secondaire, issu des trames Trajectoires, si 0, se référer à getOffsetLigne
		 */
		double getOffsetCartoLigne();

	}
	
	/**
	 * Inteface extractant des données de sur la rafale.
	 * 
	 *
	 */
	public interface IRafale {
		/**
		 * Inteface extractant des données de sur l'acquisition, la pièce et le contrôle
		 * 
		 *
		 */
		public interface IParametresGeneraux {
			/**
			 * Interface d'acces aux paramètres généraux d'une porte de mesure associée à la rafale.
			 */
			public static interface IPorte {
				/**
				 * Recherche la source de synchronisation de la porte associée à la rafale.
				 * 
				 * @return la source de synchronisation de la porte.
				 */
				public int getSynchroStart();
				
				/**
				 * Recherche la source de déclenchement de la porte associée à la rafale.
				 * 
				 * @return la source de déclenchement de la porte.
				 */
				public int getMode();
				
				/**
				 * Recherche la chaine de caractères associée à la porte associée à la rafale.
				 * 
				 * @return la chaine de caractères associée à la porte.
				 */
				public String getNom();
				
				/**
				 * Recherche la hauteur (% amplitude) de la porte  <b>int  index</b> associée à la rafale.
				 * 
				 * @return la hauteur (% amplitude) de la porte.
				 */
				public double getHauteurs(final int index);
				
				/**
				 * Recherche le point de départ le la porte  <b>int  index</b> associée à la rafale.
				 * 
				 * @return le point de départ de la porte.
				 */
				public double getDebuts(final int index);
				
				/**
				 *  Recherche la largeur de la porte  <b>int  index</b> associée à la rafale.
				 * 
				 * @return la largeur de la porte.
				 */
				public double getLargeurs(final int index);
				
				/**
				 *  Indique si les données enregistrées contiennent des AD (data brutes)
				 *  
				 *  @return vrai si les données enregistrées contiennent des AD (data brutes)
				 */
				public boolean getSaveAD();
				
				/**
				 *  Indique si les données enregistrées contiennent des Ascan 
				 *  
				 *  @return vrai si les données enregistrées contiennent des Ascan
				 */
				public boolean getSaveAscan();

				/**
				 * Recherche l'index de la porte associée à la rafale.
				 * 
				 * @return l'index de la porte.
				 */
				public int getIndex();

				/**
				 * Indique si les données enregistrées contiennent des ASCAN "elem" (filtrée)
				 * 
				 * @return  si les données enregistrées contiennent des ASCAN "elem" (filtrée)
				 */
				public boolean getSaveVoiesElem();
				
				/**
				 * Recherche le nombre d'echos associé à la porte d'acquisition associée à la rafale.
				 * 
				 * @return le le nombre d'echos associé à la porte d'acquisition.
				 */
				public int getNbEcho();
				
				/**
				 * Indique si les données enregistrées contiennent des TFM
				 * 
				 * @return si les données enregistrées contiennent des TFM
				 */
				public boolean getSaveTfm();

				/**
				 * Donne le nombre d'indicateurs de distance HR (un par source de déclenchement). 
				 * Les valeurs ne sont valides que si cette dimension est non nulle.
				 * 
				 * @return  le nombre d'indicateurs de distance HR.
				 */
				public int getDistanceModeHRsLength();

				/**
				 * indique si les données enregistrées contiennent des lignes relatives à chacune des distances d'un trajet HR (mode/index). 
				 * Les valeurs ne sont valides que si la premiere dimension est non nulle.
				 * 
				 * @param  mode source de déclenchement
				 * @return la distance HR associée à une source de déclenchement.
				 */
				public boolean getDistanceModeHRs(final int mode);
			}
			
			/**
			 * Recherche le gain de balayage de la rafalle d'acquisition, exprimé en dB.
			 * @return gain de balayage de la rafalle d'acquisition, exprimé en dB.
			 */
			public double getGainBalayage();
			
			/**
			 * Recherche le gain en numérique pour chaque tir, spécifié en dB.
			 * @return le gain en numérique pour chaque tir, spécifié en dB.
			 */
			public double getGainNumerique();
			
			/**
			 * Indique le type de réglage effectué pour le gain, Manuel, TFM ou ATFM
			 * 
			 * @return le type de réglage effectué pour le gain, Manuel, TFM ou ATFM
			 */
			public int getTypeReglage();
			
			/** 
			 * Indique la tension d'émission en volt.
			 * @return la tension d'émission en volt.
			 */
			public double getTensionEmmission();
			
			/**
			 * Indique la largeur de la pulsation, exprimée en coups le dur des équipements 
			 * 
			 * @return la largeur de la pulsation, exprimée en coups le dur des équipements 
			 */
			public double getLargeurPulse();
			
			/** Indique le retard de numérisation, exprimé en mm/2
			 * @return le retard de numérisation, exprimé en mm/2
			 */
			public double getRetardNumerisation();
			
			/**
			 * Indique la longueur de numérisation, exprimée en mm/2
			 * @return la longueur de numérisation, exprimée en mm/2
			 */
			public double getLongueurNumerisation();
			
			/**
			 * Indique la fréquence réelle de numérisation, exprimée en MHz (la fréquence de numérisation peut être inférieure à la fréquence d'échantillonnage dans le cas d'une freq. forte)
			 * 
			 * @return la fréquence réelle de numérisation, exprimée en MHz 
			 */
			public double getFrequenceNumReelle();
			
			/**
			 * indique si les données brutes sont numérisées en mode Enveloppe
			 * 
			 * @return vrai si les données brutes sont numérisées en mode Enveloppe.
			 */
			public boolean getModeEnveloppe();
			
			/**
			 * indique si les données brutes sont numérisées en mode Redressé
			 * @return vrai si les données brutes sont numérisées en mode Redressé
			 */
			public boolean getModeRedresse();
			
			/**
			 * Recherche la table des portes associées à la rafale. 
			 * 
			 * @return les portes de l'interface d'acces aux paramètres généraux associés à la rafale
			 */
			public IPorte[] getPortes();
			
			/** 
			 * Raw scan features
			 * 
			 * @return True if the aboves have been Compressed
			 */
			public boolean getCompressionActif();
			
			/**
			 * Raw scan features
			 * 
			 * @return The compression ratio
			 * @see getCompressionActif
			 */
			public int getTauxRedresse();
			
			/**
			 * Hauteur d'eau virtuelle pour le calcul du Wall Following, exprimée en mm. 
			 * 
			 * @return la hauteur d'eau virtuelle pour le calcul du Wall Following, exprimée en mm
			 */
			public double getHauteurCouplant();
			
			/**
			 * Indique si la transmission est 'L' (true) ou 'T' (false)
			 * 
			 * @return si la transmission est 'L' (true) ou 'T' (false)
			 */
			public boolean getWaveSelectedL();
				
		}
		
		/**
		 * Interface extractant des données de la position de la sonde
		 *
		 */
		public interface IRepereSonde {
			/**
			 * Orientation du TFM si Axe SCANNINGORIENTATION_AXE_X
			 * Sinon offset de la sonde qui permet de décalé l'origine de la sonde contre l'origine de la platine si axe SCANNING_ORIENTATION_AXE_Y
			 * 
			 * @return Orientation du TFM si Axe SCANNINGORIENTATION_AXE_X
			 */
			public double getRotation();
			
			/**
			 * Donne l'offset de scanning par rapport au repère de la sonde
			 * @return l'offset par rapport au repère de la sonde
			 */
			public double getOffsetScanningRef();
			
			/**
			 * Donne l'offset d'incrément par rapport au repère de la sonde
			 * 
			 * @return l'offset d'incrément par rapport au repère de la sonde 
			 */
			public double getOffsetIncrementRef();

			/**
			 * Donne la profondeur par rapport au repère de la sonde
			 * 
			 * @return la profondeur par rapport au repère de la sonde
			 */
			public double getOffsetZRef();

		}
		
		/**
		 * Interface extractant des données de la balayage ATFM pour la rafale
		 * 
		 *
		 */
		public interface IATFMParam {
			/**
			 * Donne la valeur max La balayage Ressource pour le profil
			 * 
			 * @return la valeur max de la balayage Ressource pour le profil
			 */
			double getZoneMaxX();
			
			/**
			 * Donne la valeur min La balayage Ressource pour le profil
			 * 
			 * @return la valeur min de la balayage Ressource pour le profil
			 */
			double getZoneMinX();
			
			
			/**
			 * Donne la valeur max La balayage de tron pour le profil
			 * 
			 * @return la valeur max de la balayage de tron pour le profil
			 */
			double getZoneMaxY();
			
			/**
			 * Donne la valeur min La balayage de tron pour le profil
			 * 
			 * @return la valeur min de la balayage de tron pour le profil
			 */
			double getZoneMinY();
			
			/**
			 * Donne la valeur largeur du fenêtre ATFM, en points de mesures
			 * 
			 * @return la valeur largeur du fenêtre ATFM, en points de mesures
			 */
			int getZoneWidthPt();
			
			/**
			 * Donne la valeur hauteur du fenêtre ATFM, en points de mesures
			 * 
			 * @return la valeur hauteur du fenêtre ATFM, en points de mesures
			 */
			int getZoneHeightPt();
			
			/**
			 * Donne l'amplitude minimale de tir pour une rafalle donnée
			 * 
			 * @return l'amplitude minimale de tir pour une rafalle donnée
			 */
			float getAmplitudeRangeMin();

			/**
			 * Donne l ampltude maximale de tir pour une rafalle donnée
			 * 
			 * @return l ampltude maximale de tir pour une rafalle donnée
			 */
			float getAmplitudeRangeMax();
		
		}
		
		/**
		 * Interface extractant des données de la balayage TFM pour la rafale
		 * 
		 *
		 */
		public interface ITFMParam {
			/**
			 * Donne la valeur max La balayage Ressource pour le profil
			 * 
			 * @return la valeur max de la balayage Ressource pour le profil
			 */
			double getZoneMaxX();
			
			/**
			 * Donne la valeur min La balayage Ressource pour le profil
			 * 
			 * @return la valeur min de la balayage Ressource pour le profil
			 */
			double getZoneMinX();
			
			
			/**
			 * Donne la valeur max La balayage de tron pour le profil
			 * 
			 * @return la valeur max de la balayage de tron pour le profil
			 */
			double getZoneMaxY();
			
			/**
			 * Donne la valeur min La balayage de tron pour le profil
			 * 
			 * @return la valeur min de la balayage de tron pour le profil
			 */
			double getZoneMinY();
			
			/**
			 * Donne la valeur largeur du fenêtre TFM, en points de mesures
			 * 
			 * @return la valeur largeur du fenêtre TFM, en points de mesures
			 */
			int getZoneWidthPt();
			
			/**
			 * Donne la valeur hauteur du fenêtre TFM, en points de mesures
			 * 
			 * @return la valeur hauteur du fenêtre TFM, en points de mesures
			 */
			int getZoneHeightPt();
			
			/**
			 * Donne l'amplitude minimale de tir pour une rafalle donnée
			 * 
			 * @return l'amplitude minimale de tir pour une rafalle donnée
			 */
			float getAmplitudeRangeMin();

			/**
			 * Donne l ampltude maximale de tir pour une rafalle donnée
			 * 
			 * @return l ampltude maximale de tir pour une rafalle donnée
			 */
			float getAmplitudeRangeMax();
		}

		/**
		 * <p> Décrition d'une séquence temporelle de tirs. 
		 */
		public interface ISequence {
			/** 
			 * <p> Extrait un n-ieme tir de la présequence d'acquisiton. 
			 * <p> Ce tir peu être soit un tir directe, soit un demi-tir dans le cas du roulage d'un traducteur bi-éléments ou d'un traducteur d'onde quasi-liqdutionge.  Une séquence de demi-tirs est toujours associée à un tir avec ou sans sens de propagation direct (onde L) ou inverse (onde T).
			 */
			public interface ITir{
				/**
				 * <p> Recherche de la liste des voies d'émission. 
				 * <p>  Si le tableau, est de longueur 1 alors il n'ya ne voie d'émission le numéro de la voie étant dans l'éntier int. 
				 * <p> Les voies sont toujours triées dans l'ordre croissant
				 * 
				 * @return  la liste des voies d'émission relative à au tir selectionné
				 */
				int[]	getVoieEmissions();
				
				/**
				 * Recherche du numéro de voie d'émission unique.
				 * @param  index index de la voie d'émission
				 * @return le numéro de voie d'émission unique.
				 */
				int	getVoieEmissions(int index);
				
				/**
				 * Extrait  les voies de réceptions pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la liste des  voie de réceptions pour un de mi-tir considéré
				 */
				int[]   getVoieReceptions();
				
				/**
				 * Extrait  le nombre de voies de réceptions pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return le nombre de voies de réceptions pour un de mi-tir considéré
				 */
				int getNbVoiesReception();
				
				/** Extrait  les temps de vol de l'onde d'émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return le temps du retard de vol de l'onde d'émission en fonction de la voie pour un de mi-tir considéré, en secondes 
				 */
				double[] getRetardEmissions();
				
				/**
				 * Extrait  les temps de vol des ondes réceptrices pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return le temps du retard de vol des ondes réceptrices en fonction de la voie pour un de mi-tir considéré, en secondes 
				 */
				double[] getRetardReceptions();
				
				/**
				 * Extrait les distances de parcours  de l'onde réceptrice, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux  de RhoCible
				 * 
				 * @return la distance de parcours longitudinale par l'onde réceptrice en mm
				 */
				double[] getPathLXRebonds();
				
				/** Extrait  les distances de parcours longitudinales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathLXs();
				
				/** Extrait  les distances de parcours longitudinales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathLYs();
				
				/** Extrait  les distances de parcours longitudinales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathLZs();
				
				/** Extrait  les distances de parcours transversales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathLTs();
		
				/**
				 * Extrait les distances de parcours des ondes réceptrices, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux de RhoCible
				 * 
				 * @return la distance de parcours longitudinale par l'onde réceptrice en mm
				 */
				double[] getPathLYRebonds();
				
				/**
				 * Extrait les distances de parcours des ondes réceptrices, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux de RhoCible
				 * 
				 * @return la distance de parcours Z par l'onde réceptrice en mm
				 */
				double[] getPathLZRebonds();
				
				/**
				 * Extrait les distances de parcours  de l'onde réceptrice, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux  de RhoCible
				 * 
				 * @return la distance de parcourt en transversal  par l'onde réceptrice en mm
				 */
				double[] getPathLTRebonds();
				
				/**
				 * Extrait les distances de parcours  de l'onde réceptrice, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux  de RhoCible
				 * 
				 * @return la distance de parcours longitudinale par l'onde réceptrice en mm
				 */
				double[] getPathTXRebonds();
				
				/** Extrait  les distances de parcours longitudinales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathTXs();
				
				/** Extrait  les distances de parcours longitudinales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathTYs();
				
				/** Extrait  les distances de parcours longitudinales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathTZs();
				
				/** Extrait  les distances de parcours transversales de l'onde émission en fonction de la voie pour le tir considéré. Toutes ces opérations liées aux voies travaillent dans le même ordre
				 * 
				 * @return la distance de parcours longitudinales de l'onde émission en fonction de la voie pour un de mi-tir considéré, en mm
				 */
				double[] getPathTTs();
		
				/**
				 * Extrait les distances de parcours des ondes réceptrices, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux de RhoCible
				 * 
				 * @return la distance de parcours longitudinale par l'onde réceptrice en mm
				 */
				double[] getPathTYRebonds();
				
				/**
				 * Extrait les distances de parcours des ondes réceptrices, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux de RhoCible
				 * 
				 * @return la distance de parcours Z par l'onde réceptrice en mm
				 */
				double[] getPathTZRebonds();
				
				/**
				 * Extrait les distances de parcours  de l'onde réceptrice, Ligne de propagation où l'onde a effectué un aller-retour dans un milieux  de RhoCible
				 * 
				 * @return la distance de parcourt en transversal  par l'onde réceptrice en mm
				 */
				double[] getPathTTRebonds();
				
			}

			/**
			 * 
			 * Extrait le nombre de demi-tirs  de la présequence d'acquisiton (chaque tirs directe est donc donc compté en double).
			 *   
			 * @return le nombre de demi-tirs associée à la présequence d'acquisiton.
			 */
			public int getTirsLength();
			
			/**
			 * Extrait un n-ieme tir de la présequence d'acquisiton. 
			 * Ce tir peu être soit un tir direct, soit un demi-tir dans le cas du roulage d'un traducteur bi-éléments ou d'un traducteur d'onde quasi-liqdutionge. 
			 * Une séquence de demi-tirs est toujours associée à un tir avec ou sans sens de propagation direct (onde L) ou inverse (onde T).
			 * 
			 * @param  index (compris entre  0 et	getTirsLength-1)
			 * @return la m-ieme demi-tirs associée à la présequence d'acquisiton.
			 */
			public ITir getTirs(int index);
			
			/**
			 * Extrait la liste des  tirs de la présequence d'acquisiton.
			 * 
			 * @return la liste des  tirs de la présequence d'acquisiton.
			 */
			public ITir[] getTirs();
		}

		/**
		 * Recherche la liste des séquences de tirs
		 * 
		 * @return la liste des séquences de tirs
		 */
		public ISequence[] getSequences();

		/**
		 * Recherche la séquence de tirs d'index <b>int index</b>
		 * 
		 * @param index l'index de la séquence
		 * @return la séquence de tirs
		 */
		public ISequence getSequences(final int index);
		
		/**
		 * Recherche l'index de la rafale
		 * 
		 * @return l'index de la rafale
		 */
		public int getIndex();
		
		/**
		 * Recherche le nombre de séquences de tirs
		 * 
		 * @return le nombre de séquences de tirs
		 */
		public int getSequencesLength();
		
		/**
		 * Recherche l'indice de référence mécanique (axe balayage), position des codeurs par rapport au départ de la mesure. la première position est 0
		 * @return l'indice de référence mécanique (axe balayage)
		 */
		public int getIndiceMechanicalElectronicScanning();
		
		/**
		 * Recherche l'interface d'acces aux paramètres généraux associés à la rafale
		 * @return l'interface d'acces aux paramètres généraux associés à la rafale
		 */
		public IParametresGeneraux getParametresGeneraux();

		/**
		 * retourne la description du repere sonde (décalage)
		 * 
		 * @return la description du repere sonde (décalage)
		 */
		public IRepereSonde getRepereSonde();
		
		/**
		 * modifie la description du repere sonde (décalage)
		 * 
		 * @param repereSonde
		 */
		public void setRepereSonde(final IRepereSonde repereSonde);
		
		/**
		 * Recherche le décalage dans le codeur de scanning (balayage du chariot par le bras) que l'on doit appliquer à l'origine des tirs (voie de réception 0). 
		 * L'ofset est négatif quand l'origine codeur est supérieur à l'origine des tirs (v1).
		 * 
		 * @return décalage dans le codeur de scanning (balayage du chariot par le bras)
		 */
		public double getOffsetDisplayAscan();
		
		/**
		 * retourne les données TFM
		 * 
		 * @return les données TFM
		 */
		public ITFMParam getTFMParam();
		
		/**
		 * retourne les données ATFM
		 * 
		 * @return les données ATFM
		 */
		public IATFMParam getATFMParam();
		
		/**
		 * Recherche le nombre de tirs ultrasons de la rafale d'acquisition. (Somme des longueurs des séquences)
		 * 
		 * @return le le nombre de tirs ultrasons de la rafale d'acquisition.
		 */
		public int getNbTirsTotal();

		/**
		 * Recherche l'espacement entre les sondes, en millimètres, pour les traducteurs bi-éléments (TOFD) ou 0 s'il n'y a pas d'espacement.
		 * 
		 * @return l'espacement entre les sondes, en millimètres, pour les traducteurs bi-éléments (TOFD) ou 0 s'il n'y a pas d'espacement.
		 */
		public double getTofdProbesSpacingTheorical();
		

		/**
		 *  Recherche le temps de vol de l'onde "en mur" en nanosecondes, pour les traducteurs bi-éléments (TOFD) ou NaN 
		 *  
		 *  @return  le temps de vol de l'onde "en mur" en nanosecondes, pour les traducteurs bi-éléments (TOFD) ou NaN 
		 */
		public double getTofdTofw();
		
	    /**
	     * Position of the probe along each axis for this burst.
	     */
	    double getProbePositionX();
	    double getProbePositionY();
	    double getProbePositionZ();
		
		/**
		 * Recherche les données cartographie de l'ascan pour l'axe primaire
		 * 
		 * @return les données cartographie de l'ascan pour l'axe primaire
		 */
		public double getOffsetCartoColonne();
		
		/**
		 * Recherche les données cartographie de l'ascan pour l'axe secondaire
		 * 
		 * @return les données cartographie de l'ascan pour l'axe secondaire
		 */
		public double getOffsetCartoLigne();

	}
	
	/**
	 * Recherche l'interface d'acces aux paramètres mécaniques de l'acquisition.
	 * 
	 * @return l'interface d'acces aux paramètres mécaniques de l'acquisition.
	 */
	public IParametresMecanique getParametresMecanique();
	
	/**
	 * Recherche l'interface d'acces aux paramètres relatifs à l'acquisition.
	 * 
	 * @return l'interface d'acces aux paramètres relatifs à l'acquisition.
	 */
	public IAcquisition getAcquisition();
	
	
	/**
	 * Recherche l'interface d'acces aux paramètres du contrôle.
	 * 
	 * @return l'interface d'acces aux paramètres du contrôle.
	 */
	public  IControle  getControle();    
	
	/**
	 * Recherche le numéro de l'appareil utilisé pour la prise de mesures. 
	 * @return le numéro de l'appareil utilisé.
	 */
	public int getNumAppareil();
	
	/**
	 * Recherche le type de l'appareil utilisé pour la prise de mesures.
	 * 
	 * @return un identifiant associé à l'échographe ou à la carte ultrason utilisée 
	 */
	public int getTypeAppareil();
	
	/**
	 * Recherche la version de la structure de données M2K sous forme d'une chaine de caractères X.Y.z (majeur, mineur, release)
	 * @return la version de la structure de données M2K sous forme d'une chaine de caractères 
	 */
	public String getVersionStr();

}
