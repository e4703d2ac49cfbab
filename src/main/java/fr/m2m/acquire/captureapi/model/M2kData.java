/*
 * Parses an acquisition description, held as a JDOM element tree, into a model of bursts (Rafale),
 * sequences, shots (Tir), gates, mechanical trajectories, acquisition settings and control
 * settings. Most getters read and parse an attribute of their stored element on every call, so a
 * missing or badly formed attribute fails only when it is asked for. Shot paths and gate arrays
 * are the exception: they are parsed once, when the object is built. When the control element has
 * no ReperePiece, build derives the piece, stage and probe reference frames from configuration
 * files in a sibling directory. It stores them in the mutable *Coherency classes, pushes them into
 * Controle and into each Rafale through setters, and shifts every shot's ray-path coordinates in
 * place. In that derivation updateOffsetPiece runs first, then the orientation choice
 * (updateOffsetMeca or the acquisition rule), then the per-burst probe frame, because each step
 * reads what the one before left in the shared Controle.
 */
package fr.m2m.acquire.captureapi.model;

import fr.deli.application.errtrace.AppliRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Holds the root element and the parsed parts. The five document-level getters parse root
 * attributes on each call; the parts are shared with whatever built them, so later changes made
 * through setters on the Controle, Acquisition or Rafale objects are visible here.
 */
public class M2kData implements IM2kData {

	/**
	 * Sub-directory, resolved next to the input file, that holds the configuration XML read by
	 * buildModelCoherency.
	 */
	private static final String DIR_M2kConfig_files = "M2kConfig_files";
	private static final String FILE_M2kConfig = "M2kConfig.xml";
	/**
	 * Prefix for per-burst configuration files; createNameCivaFile appends the burst position and
	 * ".xml", so burst 2 looks for M2kConfig_Reg0_Raf2.xml.
	 */
	private static final String PREFIX_M2kConfig = "M2kConfig_Reg0_Raf";

	/**
	 * file is the path of the source document; it is only used to locate the sibling configuration
	 * directory when frames have to be derived. Each getChild chain assumes its element exists: a
	 * missing ConfigurationDeControle, ReglagesUs, Controle, ControleZone, ParametresMecanique or
	 * Acquisition makes the next call on it throw NullPointerException.
	 */
	public static IM2kData build(String file, Element element) {
		Element eleCdC = element.getChild("ConfigurationDeControle");
		Element eleAcquisition = element.getChild("Acquisition");
		// One Rafale per Rafale child of ControleZone, in document order; that order is what
		// buildModelCoherency uses to pick each burst's configuration file.
		List<IM2kData.IRafale> rafales = Rafale.buildAll(eleCdC.getChild("ReglagesUs").getChild("Controle").getChild("ControleZone"));
		Controle controle = Controle.build(eleCdC.getChild("ReglagesUs").getChild("Controle"));
		IM2kData.IParametresMecanique parametresMecanique = ParametresMecanique.build(eleCdC.getChild("ParametresMecanique"));
		Acquisition acquisition = Acquisition.build(eleAcquisition);

		// Created before the coherency step so that getTypeAppareil and getNumAppareil can be read
		// from the root below. The instance holds the same controle, acquisition and rafale
		// objects, so everything buildModelCoherency sets on them is seen through it.
		M2kData m2kData = new M2kData(element, parametresMecanique, acquisition, controle, rafales);
		// Controle.build stores null when the ReperePiece child is absent. Only then are the
		// frames derived from configuration files and the device fields overwritten; when the
		// child exists, the frames stay XML-backed and the files are not read.
		if (controle.getReperePiece() == null) {
			buildModelCoherency(file, element, controle, acquisition, rafales, parametresMecanique);
			// Device type and serial come from the root's typeAppareil and numAppareil attributes.
			// Integer.parseInt throws NumberFormatException if either is missing, after the frames
			// have already been set.
			acquisition.setDeviceType(m2kData.getTypeAppareil());
			// In this path the channel count is fixed at 128, replacing any deviceNbVoies value
			// that the Acquisition constructor parsed.
			acquisition.setNbVoies(128);
			acquisition.setDeviceSerial(m2kData.getNumAppareil());
		}
		return m2kData;
	}
	
	/**
	 * Fills controle with a piece frame and a stage frame, sets the scanning orientation, gives
	 * each burst a probe frame, then shifts the shot path arrays of each burst. Everything inside
	 * the try is wrapped in a RuntimeException: parse errors, NullPointerException from missing
	 * elements or attributes, and AppliRuntimeException from updateOffsetPiece.
	 */
	private static void buildModelCoherency(String file, Element element, Controle controle, IM2kData.IAcquisition acquisition, List<IM2kData.IRafale> rafales, IM2kData.IParametresMecanique parametresMecanique) {
		File fileConfig = new File(new File(file).getParent(), DIR_M2kConfig_files + "/" +FILE_M2kConfig ); 
		// Checked before the try, so this exception reaches the caller as is, not wrapped.
		if ( !fileConfig.exists() ) 
			throw new RuntimeException( fileConfig + " does not exist" );
		// récupération de la config civa
		SAXBuilder builder = new SAXBuilder();
		try {
			// Entity expansion is off and the Xerces feature stops external DTDs from being
			// loaded, so a DOCTYPE reference in a configuration file is not fetched. The same
			// builder, with these settings, parses the per-burst files in the loop below.
			builder.setExpandEntities(false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = builder.build(fileConfig);
			
			Element civaNode = document.getRootElement();
			// Starting frame: CORNER origin, cartesian, zero offsets. updateOffsetPiece overwrites
			// the origin, the coordinate type and the geometry-dependent offsets.
			ReperePieceCoherency reperePiece = new ReperePieceCoherency();
			reperePiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.CORNER.ordinal());
			reperePiece.setOffsetX(0);
			reperePiece.setOffsetY(0);
			reperePiece.setTypeCoord(Controle.ReperePiece.TypeCoord.CARTESIEN.ordinal());
			reperePiece.setOffsetZ(0);
			// Installed before updateOffsetPiece because that method fetches the frame back from
			// controle and casts it to ReperePieceCoherency.
			controle.setReperePiece( reperePiece);
			
			// This call must run before the orientation logic below. It sets typeCoord, which the
			// CARTESIEN test there reads, and it resets the scanning orientation to 0 (AXE_UNDEF), which
			// updateOffsetMeca treats as "choose a default".
			updateOffsetPiece(controle, civaNode);
			
			// Replaces any XML stage frame with a mutable one, first seeded from the control's
			// offsetCartoColonne and offsetCartoLigne attributes.
			ReperePlatineCoherency rPlatine = new ReperePlatineCoherency();
			rPlatine.setOffsetScanning(controle.getOffsetCartoColonne());
			rPlatine.setOffsetIncrement(controle.getOffsetCartoLigne());
			controle.setReperePlatine(rPlatine);
			
			// Records which rule set the orientation; it later selects how each burst's probe
			// frame is computed.
			boolean fromAcqui = false;
			// A positive primary trajectory index means the orientation comes from
			// indiceMechanicalReferenceColonne: 1 gives AXE_X for a cartesian piece and AXE_THETA
			// otherwise, 2 gives AXE_Y, and any other value keeps the AXE_UNDEF left by
			// updateOffsetPiece. A zero or negative index lets updateOffsetMeca choose from the
			// piece geometry instead.
			if ( acquisition.getTrajPrimaire() > 0 ) {
				if ( controle.getIndiceMechanicalReferenceColonne()==1 ) {
					if ( reperePiece.getTypeCoord()== Controle.ReperePiece.TypeCoord.CARTESIEN.ordinal() )
						controle.setScanningOrientation(Controle.ScOrientation.AXE_X.ordinal());
					else 
						controle.setScanningOrientation(Controle.ScOrientation.AXE_THETA.ordinal());
				}
				if ( controle.getIndiceMechanicalReferenceColonne()==2 )
					controle.setScanningOrientation(Controle.ScOrientation.AXE_Y.ordinal());
				fromAcqui = true;
			}
			else updateOffsetMeca(controle, civaNode);
			
			
			rPlatine.setOffsetScanning(controle.getOffsetCartoColonne());
			rPlatine.setOffsetIncrement(controle.getOffsetCartoLigne());
			// Both stage offsets end at zero here. updateOffsetSonde reads them from this same
			// object, so its subtractions come down to the mechanical trajectory start positions
			// alone.
			rPlatine.setOffsetScanning(0);
			rPlatine.setOffsetIncrement(0);
			
			// Counts bursts by their position in the list, not by their index attribute; position
			// 0 maps to the main configuration file.
			int indexRafale = 0;
			for(IM2kData.IRafale raf : rafales) {
				
				// Burst 0 reparses M2kConfig.xml. Burst n > 0 reads its own file when it exists
				// and otherwise reuses the main configuration root already parsed.
				String nameCivaFile = createNameCivaFile( indexRafale );
				File fileCivaConfig = new File(new File(file).getParent(), DIR_M2kConfig_files + "/" + nameCivaFile);
				
				Element rootRafaleNode;
				if ( ! fileCivaConfig.exists() ) rootRafaleNode=civaNode;
				else {
					Document documentRafale = builder.build( fileCivaConfig );
					rootRafaleNode = documentRafale.getRootElement();
				}
				
				// Without an acquisition-driven orientation, the probe frame is computed from the
				// configuration's probe position and part geometry. Otherwise it is built from the
				// carto offsets and the burst's probe position, as in the block below.
				if ( ! fromAcqui ) updateOffsetSonde(controle, raf, rootRafaleNode, acquisition, parametresMecanique );
				else 
				{  // calcul coherency
					RepereSondeCoherency rSonde = new RepereSondeCoherency();
					double offsetCol = raf.getOffsetCartoColonne() + controle.getOffsetCartoColonne();
					double offsetLigne = raf.getOffsetCartoLigne() + controle.getOffsetCartoLigne();
					
					// Only the first Configuration child is read. A missing typeSensOrientation
					// attribute makes sens null, and the "positif" test below then throws.
					String sens = (rootRafaleNode.getChild("ModeleControle").getChildren("Configuration").get(0).getAttributeValue("typeSensOrientation") );
					// Reference column 1 subtracts probe X from the column offset and probe Y from
					// the line offset. If either result is negative, both are redone with the
					// probe coordinates swapped. With base 10 and 5 and probe X 15, Y 4: first -5
					// and 1; after the swap the column is 10 - 4 = 6 and the line is 5 - 15 = -10.
					// The swap is applied once, so a result can stay negative.
					if ( controle.getIndiceMechanicalReferenceColonne()==1 ) {
						offsetCol -= raf.getProbePositionX();
						offsetLigne -= raf.getProbePositionY();
						
						if ( offsetCol<0 || offsetLigne<0 ) {
							offsetCol = offsetCol  + raf.getProbePositionX() - raf.getProbePositionY();
							offsetLigne = offsetLigne  + raf.getProbePositionY() - raf.getProbePositionX();
						}
					}
					else
					{
						// Any other reference column starts from the swapped pairing: probe Y
						// comes off the column and probe X off the line. A negative result
						// switches back to the direct pairing, mirroring the branch above.
						offsetCol -= raf.getProbePositionY(); // ATTENTION : Y !!!
						offsetLigne -= raf.getProbePositionX();
						
						if ( offsetCol<0 || offsetLigne<0 ) {
							offsetCol = offsetCol  + raf.getProbePositionY() - raf.getProbePositionX();
							offsetLigne = offsetLigne  + raf.getProbePositionX() - raf.getProbePositionY();
						}
					}
					rSonde.setOffsetScanningRef(offsetCol );
					rSonde.setOffsetIncrementRef(offsetLigne );
					// The Z reference is the burst's probePositionZ as it stands, with no piece
					// offset.
					rSonde.setOffsetZRef(raf.getProbePositionZ());
					// Only the exact value "positif" gives 90; any other value gives 270.
					if ( sens.equals("positif") )
						rSonde.setRotation(90);
					else 
						rSonde.setRotation(270);
					raf.setRepereSonde(rSonde);
					
				}
				
				// Ray paths are moved into the probe frame: X and Y values lose the burst's probe
				// position. Z values stay as they are unless the part is a cylinder.
				double offsetX = raf.getProbePositionX();
				double offsetY = raf.getProbePositionY();
				double offsetZ = 0;
				Element piece = rootRafaleNode.getChild("Piece");
				// The part geometry comes from the burst's own configuration root, while the
				// radius comes from the piece frame that updateOffsetPiece built from the main
				// configuration.
				String typeGeom = piece.getAttributeValue("typeGeom");
				if ( typeGeom.equals("cylindre") ) {
					// offsetZ is minus the piece radius, so subtracting it adds the radius to
					// every Z value: with a radius of 50, z = -48 becomes 2.
					offsetZ = -reperePiece.getRayonPiece();
				}
				// The arrays are changed in place, and they are the very arrays that each Tir
				// returns from its getters, so the shift shows to every later reader. It is
				// applied once per build, and the time arrays (pathLT, pathTT and their bounce
				// variants) are left as they are.
				for (IM2kData.IRafale.ISequence seq: raf.getSequences()) {
					for (IM2kData.IRafale.ISequence.ITir tir: seq.getTirs()) {
						substractOffset(offsetX, tir.getPathLXs());
						substractOffset(offsetY, tir.getPathLYs());
						substractOffset(offsetZ, tir.getPathLZs());
						substractOffset(offsetX, tir.getPathLXRebonds());
						substractOffset(offsetY, tir.getPathLYRebonds());
						substractOffset(offsetZ, tir.getPathLZRebonds());
						substractOffset(offsetX, tir.getPathTXs());
						substractOffset(offsetY, tir.getPathTYs());
						substractOffset(offsetZ, tir.getPathTZs());
						substractOffset(offsetX, tir.getPathTXRebonds());
						substractOffset(offsetY, tir.getPathTYRebonds());
						substractOffset(offsetZ, tir.getPathTZRebonds());
					}
				}
				indexRafale ++ ;
			}
		} catch (Exception e) {
			// Wraps the checked JDOM and I/O exceptions together with runtime failures, keeping
			// the original as the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Position 0 returns the main configuration name; position 3 returns M2kConfig_Reg0_Raf3.xml.
	 */
	private static String createNameCivaFile(int indexRafale) {
		if (indexRafale == 0) return FILE_M2kConfig;
		return PREFIX_M2kConfig + indexRafale + ".xml";
	}

	/**
	 * Subtracts offset from each element of tab in place. Absent path attributes give null arrays
	 * from parseRayPathTabD, and those are skipped. With an offset of 10, {12, 7} becomes {2, -3}.
	 */
	private static void substractOffset(double offset, double[] tab) {
		if ( tab==null )
			return;
		for (int i=0; i<tab.length; i++) {
			tab[i] -= offset;
		}
	}

	/**
	 * Builds one burst's probe frame from its configuration root. It reads the probe point and
	 * impact point, picks a rotation from the orientation sense, the origin type and the scan/plan
	 * relation, then turns the probe point into scanning, increment and Z offsets for the piece's
	 * coordinate type. It relies on updateOffsetPiece and the orientation step having run, since
	 * it casts the frames to the Coherency types and reads the orientation they set.
	 */
	private static void updateOffsetSonde(Controle controle, IM2kData.IRafale rafale,  Element modelCiva, IM2kData.IAcquisition acquisition, IM2kData.IParametresMecanique parametresMecanique ) {
		ReperePieceCoherency rPiece = (ReperePieceCoherency)controle.getReperePiece();
		RepereSondeCoherency rSonde = (RepereSondeCoherency)rafale.getRepereSonde();
		// A burst with no RepereSonde child holds null here; a new mutable frame is attached so
		// that the setters below have a target.
		if ( rSonde==null )
		{
			rSonde = new RepereSondeCoherency();
			rafale.setRepereSonde(rSonde);
		}
		
		ReperePlatineCoherency rPlatine = (ReperePlatineCoherency)controle.getReperePlatine();
		
		int scanningOrientation = controle.getScanningOrientation();
		double[] posSondeRef = {0,0,0};
		
		// Only the first Positionnement element of ModeleControle is read; both probe points below
		// come from it.
		List<Element> positions = modelCiva.getChild("ModeleControle").getChildren("Positionnement");
		String typeTrad = (modelCiva.getChild("ReseauTraducteur").getChild("Traducteur").getAttributeValue("typeTrad"));
		
		// The four listed probe types read PosImmersion and every other type reads PosContact. The
		// two helpers parse their element the same way.
		if ( typeTrad.equals("immersion")|| typeTrad.equals("barretteEncerclante")|| typeTrad.equals("barretteEncerclee")|| typeTrad.equals("DaisyProbe") )
			posSondeRef = getPositionTraducteurImmersion( positions.get(0).getChild("PosImmersion"), false);
		else posSondeRef =getPositionTraducteurContact( positions.get(0).getChild("PosContact"), false);
		
		// The second PointCoord (the impact point) supplies the Z references, while the first
		// supplies the scanning and increment components.
		double[] posSondeRefForZ = {0,0,0};
		if ( typeTrad.equals("immersion")|| typeTrad.equals("barretteEncerclante")|| typeTrad.equals("barretteEncerclee")|| typeTrad.equals("DaisyProbe")  )
			posSondeRefForZ = getPositionTraducteurImmersion( positions.get(0).getChild("PosImmersion"), true);
		else posSondeRefForZ = getPositionTraducteurContact( positions.get(0).getChild("PosContact"), true);
		
		boolean cartesian = (rPiece.getTypeCoord()==Controle.ReperePiece.TypeCoord.CARTESIEN.ordinal());
		
		double[] coeffXY = new double[2];
		boolean  sensStandard;
		// Reverse origins take the default coefficients as they are and mark the sense as
		// non-standard. Other origins negate a coefficient when its reverse flag is set. For
		// example, defaults X -1 and Y 1 with reverseY true give coeffXY {-1, -1} on the standard
		// branch.
		if ( rPiece.getTypeOrigine()==IControle.IReperePiece.TYPEORIGINE_BORDER_REVERSE || rPiece.getTypeOrigine()==IControle.IReperePiece.TYPEORIGINE_CENTER_REVERSE || rPiece.getTypeOrigine()==IControle.IReperePiece.TYPEORIGINE_CORNER_REVERSE ) {
			coeffXY[0] = rPiece.getCoeffXDefault();
			coeffXY[1] = rPiece.getCoeffYDefault();
			sensStandard=false;
		}
		else
		{
			coeffXY[0] = (rPiece.getReverseX())?-rPiece.getCoeffXDefault():rPiece.getCoeffXDefault();
			coeffXY[1] = (rPiece.getReverseY())?-rPiece.getCoeffYDefault():rPiece.getCoeffYDefault();
			sensStandard = true;
		}
		
		// Plan codes are those of getTypePlanControle, and -1 when nothing matches; only codes 0,
		// 1 and 4 change the choices below.
		int typePlan = getTypePlanControle( modelCiva );
		
		String sens = (modelCiva.getChild("ModeleControle").getChildren("Configuration").get(0).getAttributeValue("typeSensOrientation")
				);
		
		// Starts as perpendicular and is cleared when the scan axis lies along the inspection
		// plan. For a cartesian piece that is plan 0 with X or plan 1 with Y; for a cylindrical
		// one it is plan 0 with Y, plan 1 with THETA, or plan 4 with any axis.
		boolean scanPerpendiclairePlancontrole=true; 
		//Valeur par défaut 
		// gérer les cas particulier
		if ( cartesian )
		{
			if ( typePlan==0 && controle.getScanningOrientation()==Controle.ScOrientation.AXE_X.ordinal() )
			{
				scanPerpendiclairePlancontrole=false;
			}
			if ( typePlan==1 && controle.getScanningOrientation()==Controle.ScOrientation.AXE_Y.ordinal() )
				scanPerpendiclairePlancontrole=false;
		}
		else // cylindrique
		{
			if ( typePlan==0 && controle.getScanningOrientation() == Controle.ScOrientation.AXE_Y.ordinal() ) 
				scanPerpendiclairePlancontrole=false;
			if ( typePlan==1 && controle.getScanningOrientation() == Controle.ScOrientation.AXE_THETA.ordinal() )
				scanPerpendiclairePlancontrole=false;
			if ( typePlan==4 ) // orthoAxial
				scanPerpendiclairePlancontrole=false;
		}
		
		// Rotation rule: a perpendicular scan gives 90 for "positif" and 270 for any other sense.
		// Otherwise a positive sense gives 0, or 180 on a non-standard origin with AXE_Y, and a
		// negative sense gives 180, or on a non-standard origin with AXE_Y gives 0 when the Y
		// coefficient is -1.
		if ( sens.equals("positif"))
		{
			if ( sensStandard ) {
				if ( scanPerpendiclairePlancontrole)
					rSonde.setRotation(90);
				else
					rSonde.setRotation(0);
			}
			else {
				if ( controle.getScanningOrientation() == Controle.ScOrientation.AXE_Y.ordinal() ) {
					if ( scanPerpendiclairePlancontrole)
						rSonde.setRotation(90);
					else
						rSonde.setRotation(180);
				}
				else {
					if ( scanPerpendiclairePlancontrole)
						rSonde.setRotation(90);
					else
						rSonde.setRotation(0);
				}
			}
		}
		else
		{
			if ( sensStandard ) {
				if ( scanPerpendiclairePlancontrole)
					rSonde.setRotation(270);
				else
					rSonde.setRotation(180);
			}
			else {
				if ( controle.getScanningOrientation() == Controle.ScOrientation.AXE_Y.ordinal() ) {
					if ( scanPerpendiclairePlancontrole)
						rSonde.setRotation(270);
					else {
						if (coeffXY[1]==-1) // Y standard
							rSonde.setRotation(0);
						else
							rSonde.setRotation(180);
					}
				}
				else {
					if ( scanPerpendiclairePlancontrole)
						rSonde.setRotation(270);
					else
						rSonde.setRotation(180);
				}
			}
		}
		
		// The mechanical start is the debut of the trajectory at list position trajPrimaire. A
		// zero index means no offset; from buildModelCoherency this method only runs when the
		// index is not positive.
		double offsetMecaScan;
		if ( acquisition.getTrajPrimaire() == 0 ) offsetMecaScan = 0;
		else offsetMecaScan = parametresMecanique.getTrajectoires( acquisition.getTrajPrimaire() ).getDebut();
		
		// The increment start counts only when hasTrajSecondaire is "true"; an absent attribute
		// parses as false and gives 0.
		double offsetMecaIncrement;
		if ( ! acquisition.getHasTrajSecondaire() ) offsetMecaIncrement = 0;
		else offsetMecaIncrement = parametresMecanique.getTrajectoires( acquisition.getTrajSecondaire()).getDebut();
		
		// Cartesian: both components are scaled by the coefficients, then the stage and mechanical
		// offsets are removed on the axis that matches the orientation. With position {30, 12},
		// coefficients {1, -1}, AXE_X and a scan start of 10: scanning 20, increment -12, Z from
		// the impact point's third component.
		if ( cartesian ) { // Cartesian
			posSondeRef[0] *= coeffXY[0];
			posSondeRef[1] *= coeffXY[1];
			if ( scanningOrientation == Controle.ScOrientation.AXE_X.ordinal() ) {
				posSondeRef[0] -=rPlatine.getOffsetScanning()+offsetMecaScan;
				posSondeRef[1] -=rPlatine.getOffsetIncrement()+offsetMecaIncrement;
				rSonde.setOffsetScanningRef(posSondeRef[0]);
				rSonde.setOffsetIncrementRef(posSondeRef[1]);
				rSonde.setOffsetZRef(posSondeRefForZ[2]);
			}
			else  { // AXE_Y
				posSondeRef[0] -=rPlatine.getOffsetIncrement()+offsetMecaIncrement;
				posSondeRef[1] -=rPlatine.getOffsetScanning()+offsetMecaScan;
				rSonde.setOffsetScanningRef(posSondeRef[1]);
				rSonde.setOffsetIncrementRef(posSondeRef[0]);
				rSonde.setOffsetZRef(posSondeRefForZ[2]);
			}
		} else if ( rPiece.getTypeCoord() == Controle.ReperePiece.TypeCoord.CYLINDRIQUE.ordinal() ) { // Cylindric
			posSondeRef[1] = -posSondeRef[1]*coeffXY[0];
			posSondeRef[2] *= coeffXY[1];
			
			if ( scanningOrientation == Controle.ScOrientation.AXE_THETA.ordinal() ) { 
				// Ortho-axial plan with a CORNER origin: the increment offset is added to r. A
				// negative result is made positive, and a positive one becomes offsetR minus it;
				// for example r 40 with offsetR 55 gives 15. Other origins skip this adjustment
				// and store the scaled values as they are.
				if ( typePlan==4 ) {
					if ( rPiece.getTypeOrigine()==Controle.ReperePiece.TypeOrigine.CORNER.ordinal() ) {
						posSondeRef[1] -=rPlatine.getOffsetScanning()+offsetMecaScan;
						posSondeRef[0] +=rPlatine.getOffsetIncrement()+offsetMecaIncrement;
						if ( posSondeRef[0] < 0) posSondeRef[0] = -posSondeRef[0]; //interne, scan négatif
						else posSondeRef[0] = rPiece.getOffsetR()- posSondeRef[0]; // externe					
					}
					rSonde.setOffsetScanningRef(posSondeRef[1]);
					rSonde.setOffsetIncrementRef(posSondeRef[0]);
					rSonde.setOffsetZRef(0);
				}
				else {
					posSondeRef[1] -=rPlatine.getOffsetScanning()+offsetMecaScan;
					posSondeRef[2] -=rPlatine.getOffsetIncrement()+offsetMecaIncrement;
					rSonde.setOffsetScanningRef(posSondeRef[1]);
					rSonde.setOffsetIncrementRef(posSondeRef[2]);
					rSonde.setOffsetZRef(posSondeRefForZ[0]);
				}
				
				// The centre point is all zeros, so x2d and y2d are 0 and r starts at 0 here.
				double[] posCenterTrad = {0,0,0}; // position traducteur du centre
	    		
	    		double x2d = posCenterTrad[0]; //y plan dans montage admin
	    		double y2d = -posCenterTrad[2]; //z plan dans montage admin
	    		
	    		//Transformation coordonnees cartesiennes dans le plan (Y,Z) vers coordonnees cylindriques (viroule selon Z).
	    		//Entree: un point 2D dans le plan (Y,Z) de la tuyauterie
	    		double theta = Math.atan2(y2d,x2d);
	    		theta = 180*theta/Math.PI; //angle en degres
	    		theta = theta+90;
	    		double r = Math.sqrt(x2d*x2d+y2d*y2d);
	    		
	    		//Calcul position theta et scan a envoyer en CIVA linéaire dans viroule:
	    		theta = theta - rPiece.getOffsetTheta();
	    		double y = posCenterTrad[1] - rPiece.getOffsetY();
	    		
	    		theta = theta*coeffXY[0];
	    		y = y*coeffXY[1];
	    		
	    		//fonction de platine (offset meca):
	    		theta = theta - (rPlatine.getOffsetScanning()+ offsetMecaScan);
	    		y= y - (rPlatine.getOffsetIncrement()+offsetMecaIncrement);
	    		
	    		//Calcul rayon de courbure a envoyer en CIVA:
	    		if ( typePlan == 4 ) r = rPiece.getOffsetR() - r; // plan reverse
	    		
	    		double rCyl = r;
	    		
	    		
	    		String typeGeomCiva=modelCiva.getChild("Piece").getAttributeValue("typeGeom");
	    		
	    		// Replaces the Z reference set above. A cao2d piece gets rCyl minus rayonPiece, so
	    		// plan 4 with offsetR 60 and rayonPiece 55 gives 5, and any other plan gives
	    		// -rayonPiece. Every other geometry gets 0.
	    		if(typeGeomCiva.equals("cao2d"))
	    		{
	    			//le rayon a donner a civa pour l'onde L doit etre moins grand que le rayon de la piece
	    			double rayonRef=rPiece.getRayonPiece();
	    			double deltaRayon=rCyl-rayonRef;//on fait rCyl-rayonRef par convention, moins rayonRef donne un rayon plus grand et vice-versa
	    			rSonde.setOffsetZRef(deltaRayon);
	    		}
	    		else rSonde.setOffsetZRef(0);
				
			} else {
				boolean processTheta = true;
				// Cylindrical scan along Y or another non-THETA axis: the axial component carries
				// the scan, theta the increment, and r becomes the Z reference.
				posSondeRef[1] -=rPlatine.getOffsetIncrement()+offsetMecaIncrement;
				posSondeRef[2] -=rPlatine.getOffsetScanning()+offsetMecaScan;
				rSonde.setOffsetScanningRef(posSondeRef[2]);
				rSonde.setOffsetIncrementRef(posSondeRef[1]);
				rSonde.setOffsetZRef(posSondeRef[0]);
				
			}
		} else if ( rPiece.getTypeCoord() == Controle.ReperePiece.TypeCoord.CYLINDRIQUE_Z.ordinal() ) { 
			// Same scaling as the cylindrical case; only AXE_THETA then sets offsets here, so any
			// other orientation leaves just the rotation on the frame.
			posSondeRef[1] = -posSondeRef[1]*coeffXY[0];
			posSondeRef[2] *= coeffXY[1];
			if ( scanningOrientation == Controle.ScOrientation.AXE_THETA.ordinal() ) { 
			
				boolean processTheta = true;
				posSondeRef[1] -=rPlatine.getOffsetScanning()+offsetMecaScan;
				posSondeRef[0] -=rPlatine.getOffsetIncrement()+offsetMecaIncrement;
				
				// The radial origin comes from the PosControle cylindrical point of the first
				// Positionnement; a missing r attribute makes Double.parseDouble throw
				// NullPointerException.
				Element coord =  modelCiva.getChild("ModeleControle").getChildren("Positionnement").get(0)
						.getChild("PosControle").getChild("PointCoord").getChild("CoordCylindriques");
				double origineCivaR = Double.parseDouble(coord.getAttributeValue("r"));
				
				//Liberation du mouvement increment dentelle:
				double rDepuisCentre = origineCivaR+posSondeRef[0];
				// en external: x -> signe inv -> ajout OR
				// internal : x; y inv
				posSondeRef[0] = rDepuisCentre - rPiece.getOffsetR();
				rSonde.setOffsetScanningRef(posSondeRef[1]);
				rSonde.setOffsetIncrementRef(posSondeRef[0]);
				rSonde.setOffsetZRef(0);
			} 
		}  
	}

	/**
	 * Returns {x, y, z} for a "plan" point and {r, theta, y} for a "cyl" point; any other
	 * typeCoord leaves {0, 0, 0}. When ptImpact is true the second PointCoord is read, so the
	 * element then needs at least two, or List.get throws IndexOutOfBoundsException.
	 */
	private static double[] getPositionTraducteurContact(Element posContact, boolean ptImpact) {
		double[] pos = {0,0,0};
		List<Element> pcTab = posContact.getChildren("PointCoord");

		Element posTrad=pcTab.get(0);
		if (ptImpact)
			posTrad=pcTab.get(1);
	
		String typeCoord=posTrad.getAttributeValue("typeCoord");
		
		if(typeCoord.equals("plan"))
		{
			Element cPlan=posTrad.getChild("CoordPlanes");

			pos[0]=Double.parseDouble(cPlan.getAttributeValue("x"));
			pos[1]=Double.parseDouble(cPlan.getAttributeValue("y"));
			pos[2]=Double.parseDouble(cPlan.getAttributeValue("z"));
		}
		
		if(typeCoord.equals("cyl"))
		{
			Element cCyl=posTrad.getChild("CoordCylindriques");
			
			double r=Double.parseDouble(cCyl.getAttributeValue("r"));
			double theta=Double.parseDouble(cCyl.getAttributeValue("theta"));
			double y=Double.parseDouble(cCyl.getAttributeValue("y"));
			
			pos[0]=r;
			pos[1]=theta;
			pos[2]=y;
		}
		
		return pos;
	}

	/**
	 * Same parsing as for a contact position, applied to the PosImmersion element: the first
	 * point, or the second when ptImpact is true, gives plane or cylindrical components, and any
	 * other type gives zeros.
	 */
	private static double[] getPositionTraducteurImmersion(Element posImmersion, boolean ptImpact) {
		double[] pos = {0,0,0};
		List<Element> pcTab = posImmersion.getChildren("PointCoord");

		Element posTrad=pcTab.get(0);
		if (ptImpact)
			posTrad=pcTab.get(1);

		String typeCoord=posTrad.getAttributeValue("typeCoord");

		if(typeCoord.equals("plan"))
		{
			Element cPlan=posTrad.getChild("CoordPlanes");

			pos[0]=Double.parseDouble(cPlan.getAttributeValue("x"));
			pos[1]=Double.parseDouble(cPlan.getAttributeValue("y"));
			pos[2]=Double.parseDouble(cPlan.getAttributeValue("z"));
		}

		if(typeCoord.equals("cyl"))
		{
			Element cCyl=posTrad.getChild("CoordCylindriques");
			
			double r=Double.parseDouble(cCyl.getAttributeValue("r"));
			double theta=Double.parseDouble(cCyl.getAttributeValue("theta"));
			double y=Double.parseDouble(cCyl.getAttributeValue("y"));
			
			pos[0]=r;
			pos[1]=theta;
			pos[2]=y;
		}

		return pos;
	}

	/**
	 * Decides whether the piece is cartesian from its geometry, then either picks a default
	 * scanning orientation or remaps the current one. From buildModelCoherency, updateOffsetPiece
	 * has just set AXE_UNDEF, so the default branch is the one taken there.
	 */
	private static void updateOffsetMeca(Controle controle, Element civaNode) {
		Element piece =  civaNode.getChild("Piece");
		String typeGeom = piece.getAttributeValue("typeGeom");
		ReperePlatineCoherency rMeca = (ReperePlatineCoherency)controle.getReperePlatine();

		boolean cartesian = true;
		// Cylindrical geometries: cylindre, CylindriquePlein, piquage, a butt weld whose
		// typeGeometrie is not "plan", and cao2d with a cylindrical extrusion. Every other
		// geometry, including welds of another typeSoudure, counts as cartesian.
		if ( typeGeom.equals("cylindre") || typeGeom.equals("CylindriquePlein") || typeGeom.equals("piquage") ) cartesian = false;

		if ( typeGeom.equals("Soudure") ) {
			String typeSoudure = piece.getChild("Soudure").getAttributeValue("typeSoudure");
			if ( typeSoudure.equals("SoudureBAB") ) {
				String typeGEom =piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getAttributeValue("typeGeometrie");
				if ( ! typeGEom.equals("plan") ) cartesian = false;
			}
		}

		if ( typeGeom.equals("cao2d") ) {
			String extrusion = piece.getChild("Cao2d").getAttributeValue("typeExtrusion");
			if ( extrusion.equals("cylindrique") ) 
				cartesian = false;
		}
		
		int typePlan = getTypePlanControle( civaNode );
		
		// Defaults: a cartesian piece scans along Y for plan 0 and along X otherwise, and a
		// cylindrical piece along THETA for plans 0 and 4 and along Y otherwise. For example, a
		// plane part with typePlanControle suivantX gives plan 0 and AXE_Y.
		if ( controle.getScanningOrientation() == IControle.SCANNINGORIENTATION_AXE_UNDEF) { // Search for default !
			if ( cartesian ) {
				if ( typePlan == 0 ) {
					controle.setScanningOrientation( Controle.ScOrientation.AXE_Y.ordinal() );
				} else {
					controle.setScanningOrientation( Controle.ScOrientation.AXE_X.ordinal() );
				}
			} else { // cylindriq
				if ( typePlan == 0 || typePlan == 4 ) {
					controle.setScanningOrientation( Controle.ScOrientation.AXE_THETA.ordinal() );
				} else {
					controle.setScanningOrientation( Controle.ScOrientation.AXE_Y.ordinal() );
				}
			}
		}
		else // remap
		{
			if ( cartesian ) {
				if ( controle.getScanningOrientation() == Controle.ScOrientation.AXE_THETA.ordinal() ) {
					//Attention en caractéristique l'AxeZ est nommé Theta mais ici c'est l'axe X qu'il faut !!!
					controle.setScanningOrientation( Controle.ScOrientation.AXE_X.ordinal() );
				}
			} else { // cylindriq
				// Reads the Traducteur child directly under the configuration root; a DaisyProbe
				// forces AXE_Y before plan 4 is considered.
				String typeTrad = civaNode.getChild("Traducteur").getAttributeValue("typeTrad");
				if ( typeTrad.equals("DaisyProbe") )
					controle.setScanningOrientation( Controle.ScOrientation.AXE_Y.ordinal() );
				else if (typePlan == 4) {//l'inverse 
					controle.setScanningOrientation( Controle.ScOrientation.AXE_THETA.ordinal() );
				}
				else {
					//Attention en caractéristique l'AxeZ est nommé Theta mais ici c'est l'axe X qu'il faut !!!
					if ( controle.getScanningOrientation() == Controle.ScOrientation.AXE_X.ordinal() )
						controle.setScanningOrientation( Controle.ScOrientation.AXE_THETA.ordinal() );
				}
			}
		}
	}

	/**
	 * Maps typeConfiguration and its typePlanControle to a small code. The codes are per family:
	 * orthoAxial is 4 for pieceCylindrique, 5 for pieceRevolution and 3 for
	 * pieceCoordCylLongitudinal. Callers compare only against 0, 1 and 4. Only the first
	 * Configuration is read, and a missing typeConfiguration throws NullPointerException.
	 */
	private static int getTypePlanControle(Element civaNode) {
		String directionCS=null;
		Element configuration=civaNode.getChild("ModeleControle").getChildren("Configuration").get(0);
		String type=configuration.getAttributeValue("typeConfiguration");
		if(type.equals("piecePlane"))
		{
			directionCS=configuration.getChild("ConfigurationsPiecePlane").getAttributeValue("typePlanControle");
			if(directionCS.equals("suivantX"))return 0;
			if(directionCS.equals("suivantY"))return 1;
			// For plane parts an oblique plan shares code 1 with suivantY.
			if(directionCS.equals("oblique"))return 1;
		}
		else if(type.equals("pieceCylindrique"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceCylindrique").getAttributeValue("typePlanControle");
			if(directionCS.equals("paralleleGen"))return 0;
			else if(directionCS.equals("perpendiculaireGen"))return 1;
			else if(directionCS.equals("oblique"))return 2;
			else if(directionCS.equals("axial"))return 3;
			else if(directionCS.equals("orthoAxial"))return 4;
		}
		else if(type.equals("pieceExtrusion"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceExtrusion").getAttributeValue("typePlanControle");
			if(directionCS.equals("suivantProfil"))return 0;
			else if(directionCS.equals("perpendiculairePlanProfil"))return 1;
			else if(directionCS.equals("normalProfil"))return 2;
			else if(directionCS.equals("oblique"))return 3;
		}
		else if(type.equals("pieceRevolution"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceRevolution").getAttributeValue("typePlanControle");
			if(directionCS.equals("suivantProfil"))return 0;
			else if(directionCS.equals("perpendiculairePlanProfil"))return 1;
			else if(directionCS.equals("normalProfil"))return 2;
			else if(directionCS.equals("oblique"))return 3;
			else if(directionCS.equals("parLaTranche"))return 4;
			else if(directionCS.equals("orthoAxial"))return 5;
		}
		else if(type.equals("piquage"))
		{
			directionCS=configuration.getChild("ConfigurationsPiquage").getAttributeValue("typePlanControle");
			if(directionCS.equals("paralleleGen"))return 0;
			else if(directionCS.equals("perpendiculaireGen"))return 1;
			else if(directionCS.equals("normalConge"))return 2;
			else if(directionCS.equals("oblique"))return 3;
			else if(directionCS.equals("suiviConge"))return 4;
		}

		else if(type.equals("coude"))
		{
			directionCS=configuration.getChild("ConfigurationsCoude").getAttributeValue("typePlanControle");
			if(directionCS.equals("suivantProfil"))return 0;
			else if(directionCS.equals("perpendiculaireProfil"))return 1;
			else if(directionCS.equals("oblique"))return 2;
		}
		else if(type.equals("pieceConique"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceConique").getAttributeValue("typePlanControle");
			if(directionCS.equals("paralleleGen"))return 0;
			else if(directionCS.equals("perpendiculaireGen"))return 1;
			else if(directionCS.equals("perpendiculaireAxeRevolution"))return 2;
			else if(directionCS.equals("oblique"))return 3;
		}
		else if(type.equals("pieceSpherique"))
		{
			//rien a faire
		}
		else if(type.equals("pieceCAO3D"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceCAO3D").getAttributeValue("typePlanControle");
			if(directionCS.equals("suivantProfil"))return 0;
			else if(directionCS.equals("perpendiculaireProfil"))return 1;
			else if(directionCS.equals("normalProfil"))return 2;
			else if(directionCS.equals("oblique"))return 3;
		}
		else if(type.equals("pieceExtrusionMonotone"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceExtrusionMonotone").getAttributeValue("typePlanControle");
			if(directionCS.equals("suivantProfil"))return 0;
			else if(directionCS.equals("perpendiculaireProfil"))return 1;
			else if(directionCS.equals("normalProfil"))return 2;
			else if(directionCS.equals("oblique"))return 3;
		}
		else if(type.equals("pieceRevolutionMonotone"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceRevolutionMonotone").getAttributeValue("typePlanControle");
			if(directionCS.equals("suivantProfil"))return 0;
			else if(directionCS.equals("perpendiculairePlanProfil"))return 1;
			else if(directionCS.equals("normalProfil"))return 2;
			else if(directionCS.equals("oblique"))return 3;
			else if(directionCS.equals("parLaTranche"))return 4;
			else if(directionCS.equals("orthoAxial"))return 5;
		}
		else if(type.equals("pieceCoordCylLongitudinal"))
		{
			directionCS=configuration.getChild("ConfigurationsPieceCoordCylLongitudinal").getAttributeValue("typePlanControle");
			if(directionCS.equals("paralleleGen"))return 0;
			else if(directionCS.equals("perpendiculaireGen"))return 1;
			else if(directionCS.equals("oblique"))return 2;
			else if(directionCS.equals("orthoAxial"))return 3;//orthoAxial
		}
		// Returned for pieceSpherique, for any unlisted configuration type and for any unmatched
		// direction.
		return -1;
	}

	/**
	 * Sets the piece frame from the first Configuration and the Piece geometry. The origin and
	 * coordinate type come first, then the orientation is reset, then geometry-specific
	 * coefficients, reverse flags, offsets and radius. Geometries with no block below keep the
	 * zero offsets and zero coefficients of a fresh frame.
	 */
	private static void updateOffsetPiece(Controle controle, Element civaNode) {
		Element piece = civaNode.getChild("Piece");
		
		String typeGeom = piece.getAttributeValue("typeGeom");
		Element elemModelControl = civaNode.getChild("ModeleControle");
		Element elemConfiguration = elemModelControl.getChildren("Configuration").get(0);
		
		String typeConfiguration = elemConfiguration.getAttributeValue("typeConfiguration");
		
		ReperePieceCoherency rPiece = (ReperePieceCoherency)controle.getReperePiece();
		// Cartesian by default. cylindre and CylindriquePlein give CENTER and cylindrical; a weld
		// gives CENTER when curved and BORDER otherwise, cylindrical unless plane; piquage gives
		// BORDER and cylindrical; cao2d gives CORNER, cylindrical for a cylindrical extrusion;
		// every other geometry gives CORNER.
		rPiece.setTypeCoord(Controle.ReperePiece.TypeCoord.CARTESIEN.ordinal());
		if ( typeGeom.equals("cylindre") || typeGeom.equals("CylindriquePlein") ) {
			rPiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.CENTER.ordinal());
			rPiece.setTypeCoord(Controle.ReperePiece.TypeCoord.CYLINDRIQUE.ordinal());
		} 
		else if ( typeGeom.equals("Soudure") ) {
			
			// A Soudure piece is assumed to hold a SoudureBAB child; any other weld structure
			// throws NullPointerException here, which the caller wraps.
			String typeGeomSoudure = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getAttributeValue("typeGeometrie");
			if ( typeGeomSoudure.equals("courbe"))
				rPiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.CENTER.ordinal());
			else	
				rPiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.BORDER.ordinal());
			
			if ( ! typeGeomSoudure.equals("plan")) {
				rPiece.setTypeCoord(Controle.ReperePiece.TypeCoord.CYLINDRIQUE.ordinal());
			}
		} 
		else if ( typeGeom.equals("piquage") ) {
			rPiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.BORDER.ordinal());
			rPiece.setTypeCoord(Controle.ReperePiece.TypeCoord.CYLINDRIQUE.ordinal());
		} 
		else if ( typeGeom.equals("cao2d") ) {
			Element cea2d = piece.getChild("Cao2d");
			String typeExtrusion =cea2d.getAttributeValue("typeExtrusion");
			if ( typeExtrusion.equals("cylindrique") ) {
				rPiece.setTypeCoord(Controle.ReperePiece.TypeCoord.CYLINDRIQUE.ordinal());
				rPiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.CORNER.ordinal());
			}
			else
				rPiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.CORNER.ordinal());
		}
		else
			rPiece.setTypeOrigine(Controle.ReperePiece.TypeOrigine.CORNER.ordinal());
		controle.setScanningOrientation(IControle.SCANNINGORIENTATION_AXE_UNDEF);

		// The offsets follow the Piece's own typeOrigine attribute string, not the frame's origin.
		// diametreExt 100 and secteurAngulaire 120 with "CORNER" give offsetTheta 240, offsetR 50
		// and offsetY 0. A missing attribute throws NullPointerException at the first equals, and
		// an unlisted value sets no offsets.
		if ( typeGeom.equals("cylindre") ) {
			rPiece.setCoeffXDefault(-1);
			rPiece.setCoeffYDefault(1);
			rPiece.setReverseX(false);
			rPiece.setReverseY(true);
			Element elemPiece=piece.getChild("Cylindre");
			
			String typeOrigine = piece.getAttributeValue("typeOrigine");
			
			double longueur =Double.parseDouble( elemPiece.getAttributeValue("longueur") );
			double rayon = Double.parseDouble( elemPiece.getAttributeValue("diametreExt") )/2;
			double angle = Double.parseDouble( elemPiece.getAttributeValue("secteurAngulaire") )/2; // dans les deux sens...
			
			if ( typeOrigine.equals("CORNER") ) {
				rPiece.setOffsetTheta( 180 + angle); // à vérifier
				rPiece.setOffsetY(0);
				rPiece.setOffsetR( rayon);
			}
			if ( typeOrigine.equals("BORDER") ) {
				rPiece.setOffsetTheta( 180 ); // à vérifier
				rPiece.setOffsetY(0);
				rPiece.setOffsetR( rayon );
			}
			if ( typeOrigine.equals("CORNER_REVERSE") ) {
				rPiece.setOffsetTheta( 180 + angle); // à vérifier
				rPiece.setOffsetY(longueur);
				rPiece.setOffsetR( rayon );
			}
			if ( typeOrigine.equals("BORDER_REVERSE") ) {
				rPiece.setOffsetTheta( 180 ); // à vérifier
				rPiece.setOffsetY(longueur);
				rPiece.setOffsetR( rayon );
			}
			if ( typeOrigine.equals("CENTER")||	typeOrigine.equals("CENTER_REVERSE")) {
				rPiece.setOffsetTheta(180);
				rPiece.setOffsetY(longueur/2.0);
				rPiece.setOffsetR( rayon );
			}
			rPiece.setRayonPiece(rayon);
		}
		if ( typeGeom.equals("CylindriquePlein") ) {
			
		}
		// The size layout depends on the weld shape. Plane: {lengthLeft, largeur}. Curved:
		// {lengthLeft, lengthRight, effective radius, angleSolide}. Longitudinal: {longueur, 0,
		// effective radius, angleSolide}.
		if ( typeGeom.equals("Soudure") ) {
			String typeSoudure = piece.getChild("Soudure").getAttributeValue("typeSoudure");
			boolean isSoudurePlane = true;
			
			double[] size = null;
			
			if ( typeSoudure.equals("SoudureBAB") ) {
				
				String typeGeometrie = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getAttributeValue("typeGeometrie");
				
				if ( typeGeometrie.equals( "plan" ) ) {
					size = new double[2];
					
					Element geomePlan = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getChild("GeometriePlan");
					size[0] = Double.parseDouble( geomePlan.getAttributeValue("lengthLeft") );
					size[1] = Double.parseDouble( geomePlan.getAttributeValue("largeur") );
					isSoudurePlane = true;
				}
				else
					isSoudurePlane = false;
			}
			
			
			// Non-plane butt welds; the effective radius adds the wall thickness to rayonInt.
			if ( ! isSoudurePlane && typeSoudure.equals("SoudureBAB") ) {
				
				if ( typeSoudure.equals("SoudureBAB") ) {
				
					String typeGeometrie = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getAttributeValue("typeGeometrie");
					
					size = new double[4];
					
					if ( typeGeometrie.equals( "courbe" ) ) {
						Element geomeCourbe = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getChild("GeometrieCourbe");
						size[0] = Double.parseDouble( geomeCourbe.getAttributeValue("lengthLeft") );
						size[1] = Double.parseDouble( geomeCourbe.getAttributeValue("lengthRight") );
						size[2] = Double.parseDouble( geomeCourbe.getAttributeValue("rayonInt") );
						
						Element delardage = piece.getChild("Soudure").getChild("SoudureBAB").getChild("EpaisseurDelardage");
						String symetrieEpaisseur =delardage.getAttributeValue("symetrieEpaisseur");
						// The thickness is epaisseur when both sides are identical, otherwise the
						// A-side epaisseurA.
						if ( symetrieEpaisseur.equals("Identiques") ) {
							double epais= Double.parseDouble(delardage.getChild("EpaisseursIdentiques").getAttributeValue("epaisseur"));
							size[2] +=epais;
						} else {
							double epais= Double.parseDouble(delardage.getChild("EpaisseurNonIdentiques").getAttributeValue("epaisseurA"));
							size[2] +=epais;
						}
							
						size[3] = Double.parseDouble( geomeCourbe.getAttributeValue("angleSolide") );
					}	
					if ( typeGeometrie.equals( "longitudinal" ) ) {
						Element geomeLongi = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getChild("GeometrieLongitudinal");
						size[0] = Double.parseDouble( geomeLongi.getAttributeValue("longueur") );
						size[2] = Double.parseDouble( geomeLongi.getAttributeValue("rayonInt") );
						
						Element delardage = piece.getChild("Soudure").getChild("SoudureBAB").getChild("EpaisseurDelardage");
						String symetrieEpaisseur =delardage.getAttributeValue("symetrieEpaisseur");
						if ( symetrieEpaisseur.equals("Identiques") ) {
							double epais= Double.parseDouble(delardage.getChild("EpaisseursIdentiques").getAttributeValue("epaisseur"));
							size[2] +=epais;
						} else {
							double epais= Double.parseDouble(delardage.getChild("EpaisseurNonIdentiques").getAttributeValue("epaisseurA"));
							size[2] +=epais;
						}
						size[3] = Double.parseDouble( geomeLongi.getAttributeValue("angleSolide") );
					}
				}
				if ( piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getAttributeValue("typeGeometrie").equals( "courbe" ) ) {
					double longueur1 = size[0];
					double longueur2 = size[1];
					double rayon = size[2];
					double angle = size[3];
					
					rPiece.setCoeffXDefault(-1);
					rPiece.setCoeffYDefault(1);
					rPiece.setReverseX(true);
					rPiece.setReverseY(false);
					
					// Curved weld offsets: with angleSolide 60, BORDER gives theta 150 and
					// BORDER_REVERSE 210, and the corner origins shift Y by minus lengthLeft or by
					// lengthRight.
					switch (rPiece.getTypeOrigine()) {
					case IControle.IReperePiece.TYPEORIGINE_BORDER:
						rPiece.setOffsetY(0);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180.0 - angle/2);
						break;
					case IControle.IReperePiece.TYPEORIGINE_BORDER_REVERSE:
						rPiece.setOffsetY(0);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180.0 + angle/2);
						break;
					case IControle.IReperePiece.TYPEORIGINE_CENTER:
					case IControle.IReperePiece.TYPEORIGINE_CENTER_REVERSE:
						rPiece.setOffsetY(0);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180);
						break;
					case IControle.IReperePiece.TYPEORIGINE_CORNER:
						rPiece.setOffsetY(-longueur1);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180.0 - angle/2);
						break;
					case IControle.IReperePiece.TYPEORIGINE_CORNER_REVERSE:
						rPiece.setOffsetY(longueur2);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180.0 + angle/2);
						break;
					}
					
					rPiece.setRayonPiece(rayon);
				}
				else {
					rPiece.setCoeffXDefault(-1);
					rPiece.setCoeffYDefault(1);
					rPiece.setReverseX(false);
					rPiece.setReverseY(true);
					
					double longueur = size[0];
					double rayon = size[2];
					double angle = size[3];
					switch (rPiece.getTypeOrigine()) {
					case IControle.IReperePiece.TYPEORIGINE_BORDER:
						rPiece.setOffsetY(0);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180);
						break;
					case IControle.IReperePiece.TYPEORIGINE_BORDER_REVERSE:
						rPiece.setOffsetY(longueur);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180);
						break;
					case IControle.IReperePiece.TYPEORIGINE_CENTER:
					case IControle.IReperePiece.TYPEORIGINE_CENTER_REVERSE:
						rPiece.setOffsetY(longueur/2.0);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180);
						break;
					case IControle.IReperePiece.TYPEORIGINE_CORNER:
						rPiece.setOffsetY(0);
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180.0 + angle/2);
						break;
					case IControle.IReperePiece.TYPEORIGINE_CORNER_REVERSE:
						rPiece.setOffsetY(longueur );
						rPiece.setOffsetR(rayon);
						rPiece.setOffsetTheta(180.0 + angle/2);
						break;
					}
					rPiece.setRayonPiece(rayon);
				}
				
				
			} else {
				double offsetX = size[0];
				double offsetY = size[1];
				
				rPiece.setCoeffXDefault(1);
				rPiece.setCoeffYDefault(1);
				rPiece.setReverseX( false );
				rPiece.setReverseY( true );
				
				switch (rPiece.getTypeOrigine()) {
				case IControle.IReperePiece.TYPEORIGINE_BORDER:
					rPiece.setOffsetX(0);
					rPiece.setOffsetY(0);
					break;
				case IControle.IReperePiece.TYPEORIGINE_BORDER_REVERSE:
					rPiece.setOffsetX(0);
					rPiece.setOffsetY(offsetY);
					break;
				case IControle.IReperePiece.TYPEORIGINE_CENTER:
				case IControle.IReperePiece.TYPEORIGINE_CENTER_REVERSE:
					rPiece.setOffsetX(0);
					rPiece.setOffsetY(offsetY/2.0);
					break;
				case IControle.IReperePiece.TYPEORIGINE_CORNER:
					rPiece.setOffsetX(-offsetX);
					rPiece.setOffsetY( 0.0 );
					break;
				case IControle.IReperePiece.TYPEORIGINE_CORNER_REVERSE:
					rPiece.setOffsetX(-offsetX);
					rPiece.setOffsetY(offsetY);
					break;
					
				}
			}
			
		}
	
		// A plane part puts X at half its length and Y at its full width. For longueur 200 and
		// largeur 80, a CENTER origin gives X 100 and Y 40, and a CORNER origin gives 0 and 0.
		if ( typeGeom.equals("plane") ) {
			Element plane = piece.getChild("Plane");
			double offsetX = Double.parseDouble(plane.getAttributeValue("longueur"))/2.0;
			double offsetY = Double.parseDouble(plane.getAttributeValue("largeur"));
			
			rPiece.setCoeffXDefault(1);
			rPiece.setCoeffYDefault(1);
			rPiece.setReverseX( false );
			rPiece.setReverseY( true );
			
			switch (rPiece.getTypeOrigine()) {
			case IControle.IReperePiece.TYPEORIGINE_BORDER:
				rPiece.setOffsetX(offsetX);
				rPiece.setOffsetY( 0 );
				break;
			case IControle.IReperePiece.TYPEORIGINE_BORDER_REVERSE:
				rPiece.setOffsetX(offsetX);
				rPiece.setOffsetY(offsetY);
				break;
			case IControle.IReperePiece.TYPEORIGINE_CENTER:
			case IControle.IReperePiece.TYPEORIGINE_CENTER_REVERSE:
				rPiece.setOffsetX(offsetX);
				rPiece.setOffsetY( offsetY/2.0 );
				break;
			case IControle.IReperePiece.TYPEORIGINE_CORNER:
				rPiece.setOffsetX(0);
				rPiece.setOffsetY(0);
				break;
			case IControle.IReperePiece.TYPEORIGINE_CORNER_REVERSE:
				rPiece.setOffsetX(0);
				rPiece.setOffsetY(offsetY);
				break;
			}
		}
		
		// Every listed origin gives the same frame: Y at longueurCyl, radius rayonIntCyl1 plus
		// epaisseurCyl1, theta 180. All four dimension pairs must be present, since each is
		// parsed.
		if ( typeGeom.equals("piquage") ) {
			rPiece.setCoeffXDefault(1);
			rPiece.setCoeffYDefault(-1);
			rPiece.setReverseX(false);
			rPiece.setReverseY(true);
			Element piquage = piece.getChild("Piquage");
			double longueur1 =Double.parseDouble( piquage.getAttributeValue("hauteurCyl") );
			
			double rayon1 = Double.parseDouble( piquage.getAttributeValue("rayonIntCyl2") )+Double.parseDouble( piquage.getAttributeValue("epaisseurCyl2"));
			double longueur2 = Double.parseDouble( piquage.getAttributeValue("longueurCyl") );
			double rayon2 = Double.parseDouble( piquage.getAttributeValue("rayonIntCyl1") )+Double.parseDouble( piquage.getAttributeValue("epaisseurCyl1") );
			
			switch (rPiece.getTypeOrigine()) {
			case IControle.IReperePiece.TYPEORIGINE_BORDER:
			case IControle.IReperePiece.TYPEORIGINE_BORDER_REVERSE:
			case IControle.IReperePiece.TYPEORIGINE_CENTER:
			case IControle.IReperePiece.TYPEORIGINE_CENTER_REVERSE:
			case IControle.IReperePiece.TYPEORIGINE_CORNER:
			case IControle.IReperePiece.TYPEORIGINE_CORNER_REVERSE:
				rPiece.setOffsetY( longueur2 );
				rPiece.setOffsetR( rayon2);
				rPiece.setOffsetTheta(180);
				break;
			}
			rPiece.setRayonPiece(rayon2);
		}
		
		if ( typeGeom.equals("cao2d") ) {

			Element cao2D = piece.getChild("Cao2D");
			String typeExtrusion = cao2D.getAttributeValue("typeExtrusion");
			
			if ( typeExtrusion.equals( "cylindrique" ) ) {
				// For cao2d the helper fills only indices 0, 1, 4 and 5, so the radius is
				// rayonRevol and the angle is half of secteurAngulaire.
				double[] origineSize = getCylindriqueOrigineAndSize(piece);
				
				double longueur = origineSize[2] + origineSize[3]; //deltaX depuis origine + X du pt 2D utilisé pour l'extrusion
				double rayon = origineSize[4];
				double angle = origineSize[5]/2;
				
				rPiece.setCoeffXDefault(-1);
				rPiece.setCoeffYDefault(1);
				rPiece.setReverseX( false );
				rPiece.setReverseY( true );
				
				// Only CORNER sets offsets, with theta equal to half the sector, so 90 gives 45.
				// The other listed origins throw AppliRuntimeException, which buildModelCoherency
				// wraps.
				switch (rPiece.getTypeOrigine()) {
				case IControle.IReperePiece.TYPEORIGINE_BORDER:
				case IControle.IReperePiece.TYPEORIGINE_BORDER_REVERSE:
				case IControle.IReperePiece.TYPEORIGINE_CENTER:
				case IControle.IReperePiece.TYPEORIGINE_CENTER_REVERSE:
				case IControle.IReperePiece.TYPEORIGINE_CORNER_REVERSE:
					throw new AppliRuntimeException("Not implemented");	
				case IControle.IReperePiece.TYPEORIGINE_CORNER:
					rPiece.setOffsetY( 0 );
					rPiece.setOffsetR( rayon );
					rPiece.setOffsetTheta(angle);
					break;
				}
				rPiece.setRayonPiece(rayon);
			} else { // Orthonormé
				// For a straight extrusion the origin offsets are the plane coordinates of the
				// first Positionnement's control point.
				Element coord =  elemModelControl.getChildren("Positionnement").get(0)
						.getChild("PosControle").getChild("PointCoord").getChild("CoordPlanes");
				
				rPiece.setOffsetX(Double.parseDouble(coord.getAttributeValue("x")));
				rPiece.setOffsetY(Double.parseDouble(coord.getAttributeValue("y")));
				rPiece.setOffsetZ(Double.parseDouble(coord.getAttributeValue("z")));
				
				rPiece.setCoeffXDefault(1);
				rPiece.setCoeffYDefault(1);
				rPiece.setReverseX( false );
				rPiece.setReverseY( true );
				
			}
		}
		
	}

	/**
	 * Returns {x0, y0, x, y, radius, angle}, and indices not filled for a geometry stay 0. For
	 * cylindre, diametreExt 100, secteurAngulaire 120 and longueur 300 give {-60, 0, 300, 0, 50,
	 * 120}. For a weld the radius includes the wall thickness.
	 */
	private static double[] getCylindriqueOrigineAndSize(Element piece) {
		double[] result = new double[6];           //{x0,y0,x,y,rayon, angle}
		
		String typeGeom= piece.getAttributeValue("typeGeom");
		
		if(typeGeom.equals("cao2d") )
		{
			Element cao2D = piece.getChild("Cao2D");
			result[0]=-Double.parseDouble( cao2D.getAttributeValue("secteurAngulaire") )/2;
			result[1]=0;
			
			result[4]=Double.parseDouble( cao2D.getAttributeValue("rayonRevol") );
			result[5]=Double.parseDouble( cao2D.getAttributeValue("secteurAngulaire") );
		}
		
		if(typeGeom.equals("cylindre") )
		{
			Element cylindre= piece.getChild("Cylindre");
			
			result[0]=-Double.parseDouble( cylindre.getAttributeValue("secteurAngulaire") )/2;
			result[1]=0;
			
			result[2]=Double.parseDouble( cylindre.getAttributeValue("longueur") );
			result[3]=0;
			
			result[4]=Double.parseDouble( cylindre.getAttributeValue("diametreExt") )/2;
			result[5]=Double.parseDouble( cylindre.getAttributeValue("secteurAngulaire") );
		}
		
		if(typeGeom.equals("piquage") )//limité au corps du manchon
		{
			Element piquage= piece.getChild("Piquage");
		
			result[0]=0;
			result[1]=0;
			
			result[2]=Double.parseDouble( piquage.getAttributeValue("longueurCyl") );
			result[3]=0;
			
			result[4]=Double.parseDouble( piquage.getAttributeValue("diametreExt1") )/2;
			// A piquage body is treated as a full turn.
			result[5]=360;
		}
		
		if(typeGeom.equals("Soudure") )
		{
			String typeGeometrie = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getAttributeValue("typeGeometrie");
			
			if ( typeGeometrie.equals( "longitudinal" ) ) {
				
				Element longi = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getChild("GeometrieLongitudinal");
				result[0] = -Double.parseDouble( longi.getAttributeValue("angleSolide"))/2;
				result[1] = 0;
				result[2]=Double.parseDouble( longi.getAttributeValue("longueur") );
				result[3]=0;
				result[4]=Double.parseDouble( longi.getAttributeValue("rayonInt") )  ;
				
				Element delardage = piece.getChild("Soudure").getChild("SoudureBAB").getChild("EpaisseurDelardage");
				
				if (delardage.getAttributeValue("symetrieEpaisseur").equals("Identiques"))
				{
					Element epaiss = delardage.getChild("EpaisseursIdentiques");
					result[4]+=Double.parseDouble( epaiss.getAttributeValue("epaisseur") );
				}
				else {
					Element epaiss = delardage.getChild("EpaisseurNonIdentiques");
					result[4]+=Double.parseDouble( epaiss.getAttributeValue("epaisseurA") );
				}
				result[5]=Double.parseDouble( longi.getAttributeValue("angleSolide") );
			}
			if ( typeGeometrie.equals( "courbe" ) ) {
				
				Element courbe = piece.getChild("Soudure").getChild("SoudureBAB").getChild("ConfigurationSoudure").getChild("GeometrieCourbe");
				
				result[0] =- Double.parseDouble( courbe.getAttributeValue("angleSolide"))/2;
				result[1]=- Double.parseDouble(courbe.getAttributeValue("lengthLeft"));
				result[2]=Double.parseDouble( courbe.getAttributeValue("lengthLeft") );  // Attention coef !!
				result[3]=Double.parseDouble( courbe.getAttributeValue("lengthRight") );
				result[4]=Double.parseDouble( courbe.getAttributeValue("rayonInt") ) ;
				
				Element delardage = piece.getChild("Soudure").getChild("SoudureBAB").getChild("EpaisseurDelardage");
				
				if (delardage.getAttributeValue("symetrieEpaisseur").equals("Identiques"))
				{
					Element epaiss = delardage.getChild("EpaisseursIdentiques");
					result[4]+=Double.parseDouble( epaiss.getAttributeValue("epaisseur") );
				}
				else {
					Element epaiss = delardage.getChild("EpaisseurNonIdentiques");
					result[4]+=Double.parseDouble( epaiss.getAttributeValue("epaisseurA") );
				}
				result[5]=Double.parseDouble( courbe.getAttributeValue("angleSolide") );
			}
			
		} 
		
		return result;
	}

	
	/**
	 * Mutable probe frame filled by buildModelCoherency; fields left unset read as 0.
	 */
	public static class RepereSondeCoherency implements IRafale.IRepereSonde  {
		private double rotation;
		private double offsetScanningRef;
		private double offsetIncrementRef;
		private double offsetZRef;
		
		public void setRotation(double rotation) { this.rotation = rotation; }
		public void setOffsetScanningRef(double offsetScanningRef) { this.offsetScanningRef = offsetScanningRef; }
		public void setOffsetIncrementRef(double offsetIncrementRef) { this.offsetIncrementRef = offsetIncrementRef; }
		public void setOffsetZRef(double offsetZRef) { this.offsetZRef = offsetZRef; }
		
		public double getRotation() { return rotation; }
		public double getOffsetScanningRef() { return offsetScanningRef;}
		public double getOffsetIncrementRef() { return offsetIncrementRef;}
		public double getOffsetZRef() {return offsetZRef;}
	}
	
	/**
	 * Mutable stage frame; its package-private fields can also be set directly from inside the
	 * package.
	 */
	public static class ReperePlatineCoherency implements IControle.IReperePlatine {
		double offsetScanning;
		double offsetIncrement;
		
		public double getOffsetScanning() { return offsetScanning; }
		public void setOffsetIncrement(double offsetIncrement) { this.offsetIncrement = offsetIncrement; }
		public double getOffsetIncrement() { return offsetIncrement; }
		public void setOffsetScanning(double offsetScanning) { this.offsetScanning = offsetScanning; }
	}
	
	/**
	 * Mutable piece frame. typeOrigine and typeCoord hold enum ordinals, and the coefficients stay
	 * 0 until updateOffsetPiece sets them for the geometry.
	 */
	public static class ReperePieceCoherency implements IControle.IReperePiece {
		private int    typeOrigine;
		private int    typeCoord;
		private double offsetX;
		private double offsetY;
		private double offsetZ;
		
		private double rayonPiece;
		private double offsetR;
		private double offsetTheta;
		private boolean reverseX;
		private boolean reverseY;
		private int coeffXDefault;
		private int coeffYDefault;
		
		public double getOffsetR() { return offsetR; }
		public void setOffsetTheta(double offsetTheta) { this.offsetTheta = offsetTheta; }
		public double getOffsetTheta() { return offsetTheta;}
		public void setOffsetR(double offsetR) { this.offsetR = offsetR; }
		
		public void setTypeOrigine(int typeOrigine) { this.typeOrigine = typeOrigine; }
		
		public int getCoeffXDefault() { return coeffXDefault; }
		public int getCoeffYDefault() { return coeffYDefault; }
		public boolean getReverseX() { return reverseX; }
		public boolean getReverseY() { return reverseY; }
		public void setReverseY(boolean reverseY) { this.reverseY = reverseY; }
		public void setReverseX(boolean reverseX) { this.reverseX = reverseX; }
		public void setCoeffYDefault(int coeffYDefault) { this.coeffYDefault = coeffYDefault; }
		public void setCoeffXDefault(int coeffXDefault) { this.coeffXDefault = coeffXDefault; }

		public void setOffsetX(double offsetX) { this.offsetX = offsetX; }
		public void setOffsetY(double offsetY) { this.offsetY = offsetY; }
		public void setOffsetZ(double offsetZ) { this.offsetZ = offsetZ; }
	
		public int getTypeOrigine() { return typeOrigine; }
		public double getOffsetX() { return offsetX; }
		public double getOffsetY() { return offsetY; }
		public double getOffsetZ() { return offsetZ; }
		
		public double getRayonPiece() {	return rayonPiece; } 
		public void setRayonPiece(double rayonPiece) { this.rayonPiece = rayonPiece; }
		
		public int getTypeCoord() { return typeCoord; }
		public void setTypeCoord(int typeCoord) { this.typeCoord = typeCoord; }
		
	}

	private final IParametresMecanique parametresMecanique;
	private final IAcquisition acquisition;
	private final IControle controle;
	private final List<IRafale> rafales;
	private final Element root;

	/**
	 * Stores the given references without copying, so the rafale list and parts stay shared with
	 * the caller.
	 */
	public M2kData(Element root, IParametresMecanique parametresMecanique, IAcquisition acquisition, IControle controle, List<IRafale> rafales){
		this.root = root;
		this.parametresMecanique = parametresMecanique;
		this.acquisition = acquisition;
		this.controle = controle;
		this.rafales = rafales;
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	@Override
	public String getVersionAcquire() {
		return root.getAttributeValue("versionAcquire");
	}

	@Override
	public String getDateAcquis() {
		return root.getAttributeValue("dateAcquis");
	}

	/**
	 * Integer.parseInt throws NumberFormatException when numAppareil is absent or not an integer.
	 */
	@Override
	public int getNumAppareil() {
		return Integer.parseInt(root.getAttributeValue("numAppareil"));
	}

	@Override
	public int getTypeAppareil() {
		return Integer.parseInt(root.getAttributeValue("typeAppareil"));
	}

	@Override
	public String getVersionStr() {
		return root.getAttributeValue("versionStr");
	}

	/**
	 * Returns a new array on each call; its elements are the same burst objects that the list
	 * holds.
	 */
	@Override
	public IRafale[] getRafales() {
		return rafales.toArray(new IRafale[rafales.size()]);
	}
	
	@Override
	public IRafale getRafales(int index) {
		// Indexes by list position, so an out-of-range index throws IndexOutOfBoundsException.
		return rafales.get(index);
	}

	@Override
	public IAcquisition getAcquisition() {
		return acquisition;
	}

	@Override
	public IParametresMecanique getParametresMecanique() {
		return parametresMecanique;
	}

	@Override
	public IControle getControle() {
		return controle;
	}
	
	/**
	 * Burst backed by its XML element; the probe frame can be replaced through setRepereSonde, and
	 * the TFM wrappers are created on first access.
	 */
	public static class Rafale implements IRafale {

		private final Element root;
		private final IParametresGeneraux parametresGeneraux;
		private IRepereSonde repereSonde;
		private final List<ISequence> sequences;
		private ITFMParam tfmParam;
		private IATFMParam atfmParam;

		/**
		 * Builds the bursts in document order; with no Rafale children the result is empty.
		 */
		public static List<IRafale> buildAll(Element root) {
			List<Element> eleRs = root.getChildren("Rafale");
			List<IRafale> eleRafales = new ArrayList<M2kData.IRafale>();
			for (Element element : eleRs) {
				eleRafales.add(Rafale.build(element));
			}
			return eleRafales;
		}

		/**
		 * A missing ParametresGeneraux child throws NullPointerException in its builder, whereas a
		 * missing RepereSonde just leaves the frame null.
		 */
		public static IRafale build(Element root) {
			Element elePg = root.getChild("ParametresGeneraux");
			IParametresGeneraux parametresGeneraux = ParametresGeneraux.build(elePg);
			Element eleRs = root.getChild("RepereSonde");
			IRepereSonde repereSonde = RepereSonde.build(eleRs);
			List<ISequence> sequences = Sequence.buildAll(root);
			return new Rafale(root, parametresGeneraux, repereSonde, sequences);
		}

		public Rafale(Element root, IParametresGeneraux parametresGeneraux, IRepereSonde repereSonde, List<ISequence> sequences) {
			this.root = root;
			this.parametresGeneraux = parametresGeneraux;
			this.repereSonde = repereSonde;
			this.sequences = sequences;
		}

		@Override
		public int getIndex() {
			// The index attribute is independent of the burst's position in the list.
			return Integer.parseInt(root.getAttributeValue("index"));
		}

		@Override
		public IParametresGeneraux getParametresGeneraux() {
			return parametresGeneraux;
		}
		@Override
		public void setRepereSonde( IRepereSonde repereSonde) {
			this.repereSonde = repereSonde;
		}
		@Override
		public IRepereSonde getRepereSonde() {
			return repereSonde;
		}

		@Override
		public int getIndiceMechanicalElectronicScanning() {
			return Integer.parseInt(root.getAttributeValue("indiceMechanicalElectronicScanning"));
		}

		@Override
		public int getSequencesLength() {
			return sequences.size();
		}

		@Override
		public ISequence getSequences(int index) {
			return sequences.get(index);
		}

		@Override
		public ISequence[] getSequences() {
			return sequences.toArray(new ISequence[sequences.size()]);
		}

		@Override
		public double getOffsetDisplayAscan() {
			return Double.parseDouble(root.getAttributeValue("offsetDisplayAscan"));
		}

		@Override
		public double getProbePositionX() {
			return Double.parseDouble(root.getAttributeValue("probePositionX"));
		}

		@Override
		public double getProbePositionY() {
			return Double.parseDouble(root.getAttributeValue("probePositionY"));
		}

		@Override
		public double getProbePositionZ() {
			return Double.parseDouble(root.getAttributeValue("probePositionZ"));
		}

		@Override
		public double getOffsetCartoColonne() {
			return Double.parseDouble(root.getAttributeValue("offsetCartoColonne"));
		}

		@Override
		public double getOffsetCartoLigne() {
			return Double.parseDouble(root.getAttributeValue("offsetCartoLigne"));
		}

		/**
		 * Created on first call and reused afterwards; when the child is absent the method returns
		 * null and looks again on the next call.
		 */
		@Override
		public ITFMParam getTFMParam() {
			if (tfmParam == null) {
				Element elem = root.getChild("TFMParam");
				if (elem != null) {
					tfmParam = new TFMParam(elem);
				}
			}
			return tfmParam;
		}

		@Override
		public IATFMParam getATFMParam() {
			if (atfmParam == null) {
				Element elem = root.getChild("ATFMParam");
				if (elem != null) {
					atfmParam = new ATFMParam(elem);
				}
			}
			return atfmParam;
		}
		
		/**
		 * Zone and amplitude limits read from the TFMParam element on each call.
		 */
		public static class TFMParam implements ITFMParam {

			private final Element root;

			public TFMParam(Element root) {
				this.root = root;
			}

			@Override
			public double getZoneMaxX() {
				return Double.parseDouble(root.getAttributeValue("zoneMaxX"));
			}

			@Override
			public double getZoneMinX() {
				return Double.parseDouble(root.getAttributeValue("zoneMinX"));
			}

			@Override
			public double getZoneMaxY() {
				return Double.parseDouble(root.getAttributeValue("zoneMaxY"));
			}

			@Override
			public double getZoneMinY() {
				return Double.parseDouble(root.getAttributeValue("zoneMinY"));
			}

			@Override
			public int getZoneWidthPt() {
				return Integer.parseInt(root.getAttributeValue("zoneWidthPt"));
			}

			@Override
			public int getZoneHeightPt() {
				return Integer.parseInt(root.getAttributeValue("zoneHeightPt"));
			}

			@Override
			public float getAmplitudeRangeMin() {
				return Float.parseFloat(root.getAttributeValue("amplitudeRangeMin"));
			}

			@Override
			public float getAmplitudeRangeMax() {
				return Float.parseFloat(root.getAttributeValue("amplitudeRangeMax"));
			}
		}

		/**
		 * Reads the same attribute names as TFMParam from the ATFMParam element.
		 */
		public static class ATFMParam implements IATFMParam {
			
			private final Element root;
			
			public ATFMParam(Element root) {
				this.root = root;
			}
			
			@Override
			public double getZoneMaxX() {
				return Double.parseDouble(root.getAttributeValue("zoneMaxX"));
			}

			@Override
			public double getZoneMinX() {
				return Double.parseDouble(root.getAttributeValue("zoneMinX"));
			}

			@Override
			public double getZoneMaxY() {
				return Double.parseDouble(root.getAttributeValue("zoneMaxY"));
			}

			@Override
			public double getZoneMinY() {
				return Double.parseDouble(root.getAttributeValue("zoneMinY"));
			}

			@Override
			public int getZoneWidthPt() {
				return Integer.parseInt(root.getAttributeValue("zoneWidthPt"));
			}

			@Override
			public int getZoneHeightPt() {
				return Integer.parseInt(root.getAttributeValue("zoneHeightPt"));
			}

			@Override
			public float getAmplitudeRangeMin() {
				return Float.parseFloat(root.getAttributeValue("amplitudeRangeMin"));
			}

			@Override
			public float getAmplitudeRangeMax() {
				return Float.parseFloat(root.getAttributeValue("amplitudeRangeMax"));
			}
		}

		/**
		 * Sums the shots of all sequences: sequences of 4, 4 and 2 shots give 10.
		 */
		@Override
		public int getNbTirsTotal() {
			int nbSeq = getSequencesLength();
			int nbTir = 0;
			for (int i = 0; i < nbSeq; i++) {
				nbTir += getSequences(i).getTirsLength();
			}
			return nbTir;
		}

		@Override
		public double getTofdProbesSpacingTheorical() {
			return Double.parseDouble(root.getAttributeValue("tofdProbesSpacingTheorical"));
		}

		@Override
		public double getTofdTofw() {
			return Double.parseDouble(root.getAttributeValue("tofdTofw"));
		}

		public static class Sequence implements ISequence {

			private final Element root;
			private final List<ITir> tirs;

			/**
			 * Sequences in document order; each parses all its shots at once.
			 */
			public static List<ISequence> buildAll(Element root) {
				List<Element> eleSeqs = root.getChildren("Sequence");
				List<ISequence> sequences = new ArrayList<>();
				for (Element ele : eleSeqs) {
					sequences.add(Sequence.build(ele));
				}
				return sequences;
			}

			public static ISequence build(Element root) {
				return new Sequence(root, Tir.buildAll(root));
			}

			public Sequence(Element root, List<ITir> tirs) {
				this.root = root;
				this.tirs = tirs;
			}

			@Override
			public int getTirsLength() {
				return tirs.size();
			}

			@Override
			public ITir getTirs(int index) {
				return tirs.get(index);
			}

			@Override
			public ITir[] getTirs() {
				return tirs.toArray(new ITir[tirs.size()]);
			}

			public static class Tir implements ITir {

				public static List<ITir> buildAll(Element root) {
					List<Element> eleTirs = root.getChildren("Tir");
					List<ITir> tirs = new ArrayList<>();
					for (Element ele : eleTirs) {
						tirs.add(Tir.build(ele));
					}
					return tirs;
				}
				
				/**
				 * Emission and Reception children are required, and nbVoiesReception must be an
				 * integer. Missing channel or delay lists give empty arrays.
				 */
				public static ITir build(Element root) {
					Element eleEmission = root.getChild("Emission");
					Element eleReception = root.getChild("Reception");
					
					int[] voieEmissions = parseTabI(eleEmission.getAttributeValue("voieEmission"));
					double[] retardEmissions = parseTabD(eleEmission.getAttributeValue("retardEmission"));
					
					int[] voieReceptions = parseTabI(eleReception.getAttributeValue("voieReception"));
					int nbVoieReceptions = Integer.parseInt(eleReception.getAttributeValue("nbVoiesReception"));
					double[] retardReceptions = parseTabD(eleReception.getAttributeValue("retardReception"));
					
					Element eleTrSonde = eleReception.getChild("TrajetSonde");
					double[] getPathLXRebonds, getPathLXs, getPathLYs, getPathLZs, getPathLTs, getPathLYRebonds, getPathLZRebonds, getPathLTRebonds;
					double[] getPathTXRebonds, getPathTXs, getPathTYs, getPathTZs, getPathTTs, getPathTYRebonds, getPathTZRebonds, getPathTTRebonds;					
					if(eleTrSonde!=null)
					{
						getPathLXRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLXRebond"));
						getPathLXs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLX"));
						getPathLYs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLY"));
						getPathLZs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLZ"));
						getPathLTs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLT"));
						getPathLYRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLYRebond"));
						getPathLZRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLZRebond"));
						getPathLTRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathLTRebond"));
						
						getPathTXRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTXRebond"));
						getPathTXs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTX"));
						getPathTYs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTY"));
						getPathTZs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTZ"));
						getPathTTs = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTT"));
						getPathTYRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTYRebond"));
						getPathTZRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTZRebond"));
						getPathTTRebonds = parseRayPathTabD(eleTrSonde.getAttributeValue("pathTTRebond"));
					}
					else // les trajets xyzt se trouvent dans la "Reception"
					{
						getPathLXs = parseRayPathTabD(eleReception.getAttributeValue("pathX"));
						getPathLYs = parseRayPathTabD(eleReception.getAttributeValue("pathY"));
						getPathLZs = parseRayPathTabD(eleReception.getAttributeValue("pathZ"));
						getPathLTs = parseRayPathTabD(eleReception.getAttributeValue("pathT"));
						
						getPathLXRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathXAvecRebond_L"));
						getPathLYRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathYAvecRebond_L"));
						getPathLZRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathZAvecRebond_L"));
						getPathLTRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathTAvecRebond_L"));
						
						getPathTXs = parseRayPathTabD(eleReception.getAttributeValue("pathXSansRebond_T"));
						getPathTYs = parseRayPathTabD(eleReception.getAttributeValue("pathYSansRebond_T"));
						getPathTZs = parseRayPathTabD(eleReception.getAttributeValue("pathZSansRebond_T"));
						getPathTTs = parseRayPathTabD(eleReception.getAttributeValue("pathTSansRebond_T"));
												
						getPathTXRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathXAvecRebond_T"));
						getPathTYRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathYAvecRebond_T"));
						getPathTZRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathZAvecRebond_T"));
						getPathTTRebonds = parseRayPathTabD(eleReception.getAttributeValue("pathTAvecRebond_T"));
					}
					return new Tir(root, voieEmissions, retardEmissions, voieReceptions, nbVoieReceptions, retardReceptions,
							  getPathLXRebonds, getPathLXs, getPathLYs, getPathLZs, getPathLTs, getPathLYRebonds, getPathLZRebonds, getPathLTRebonds,//l 
							  getPathTXRebonds, getPathTXs, getPathTYs, getPathTZs, getPathTTs, getPathTYRebonds, getPathTZRebonds, getPathTTRebonds);//t
				}

				private final Element root;
				private final int[] voieEmissions;
				private final double[] retardEmissions;
				private final int[] voieReceptions;
				private final int nbVoieReceptions;
				private final double[] retardReceptions;
				
				/**
				 * Package-private and mutable; the getters return these arrays themselves, and
				 * buildModelCoherency shifts them in place.
				 */
				double[] getPathLXRebonds; 
				double[] getPathLXs; 
				double[] getPathLYs; 
				double[] getPathLZs;
				double[] getPathLTs; 
				double[] getPathLYRebonds; 
				double[] getPathLZRebonds; 
				double[] getPathLTRebonds;
				
				double[] getPathTXRebonds; 
				double[] getPathTXs; 
				double[] getPathTYs; 
				double[] getPathTZs; 
				double[] getPathTTs; 
				double[] getPathTYRebonds; 
				double[] getPathTZRebonds; 
				double[] getPathTTRebonds;

				/**
				 * Stores every array reference as given; nothing is copied or checked for length.
				 */
				public Tir(Element root, int[] voieEmissions, double[] retardEmissions, int[] voieReceptions, int nbVoieReceptions, double[] retardReceptions,
						   double[] getPathLXRebonds,  
						   double[] getPathLXs,  
						   double[] getPathLYs,  
						   double[] getPathLZs,  
						   double[] getPathLTs,  
						   double[] getPathLYRebonds,  
						   double[] getPathLZRebonds,  
						   double[] getPathLTRebonds,
			
						   double[] getPathTXRebonds,  
						   double[] getPathTXs,  
						   double[] getPathTYs,  
						   double[] getPathTZs,  
						   double[] getPathTTs,  
						   double[] getPathTYRebonds,  
						   double[] getPathTZRebonds,  
						   double[] getPathTTRebonds) {
					this.root = root;
					this.voieEmissions = voieEmissions;
					this.retardEmissions = retardEmissions;
					this.voieReceptions = voieReceptions;
					this.nbVoieReceptions = nbVoieReceptions;
					this.retardReceptions = retardReceptions;
					this.getPathLXRebonds = getPathLXRebonds; 
					this.getPathLXs = getPathLXs;  
					this.getPathLYs = getPathLYs;  
					this.getPathLZs = getPathLZs; 
					this.getPathLTs = getPathLTs;  
					this.getPathLYRebonds = getPathLYRebonds;  
					this.getPathLZRebonds = getPathLZRebonds;  
					this.getPathLTRebonds = getPathLTRebonds; 

					this.getPathTXRebonds = getPathTXRebonds;  
					this.getPathTXs = getPathTXs;  
					this.getPathTYs = getPathTYs;  
					this.getPathTZs = getPathTZs;  
					this.getPathTTs = getPathTTs;  
					this.getPathTYRebonds = getPathTYRebonds;  
					this.getPathTZRebonds = getPathTZRebonds;  
					this.getPathTTRebonds = getPathTTRebonds;
				}


				/**
				 * Returns the internal array, so changes made by a caller show in this shot.
				 */
				@Override
				public int[] getVoieEmissions() {
					return voieEmissions;
				}

				@Override
				public int getVoieEmissions(int index) {
					return voieEmissions[index];
				}

				@Override
				public int[] getVoieReceptions() {
					return voieReceptions;
				}

				@Override
				public int getNbVoiesReception() {
					return nbVoieReceptions;
				}

				@Override
				public double[] getRetardEmissions() {
					return retardEmissions;
				}

				@Override
				public double[] getRetardReceptions() {
					return retardReceptions;
				}

				@Override
				public double[] getPathLXRebonds() {
					return getPathLXRebonds;
				}

				@Override
				public double[] getPathLXs() {
					return getPathLXs;
				}

				@Override
				public double[] getPathLYs() {
					return getPathLYs;
				}

				@Override
				public double[] getPathLZs() {
					return getPathLZs;
				}

				@Override
				public double[] getPathLTs() {
					return getPathLTs;
				}

				@Override
				public double[] getPathLYRebonds() {
					return getPathLYRebonds;
				}

				@Override
				public double[] getPathLZRebonds() {
					return getPathLZRebonds;
				}

				@Override
				public double[] getPathLTRebonds() {
					return getPathLTRebonds;
				}
			
				
				@Override
				public double[] getPathTXRebonds() {
					return getPathTXRebonds;
				}

				@Override
				public double[] getPathTXs() {
					return getPathTXs;
				}

				@Override
				public double[] getPathTYs() {
					return getPathTYs;
				}

				@Override
				public double[] getPathTZs() {
					return getPathTZs;
				}

				@Override
				public double[] getPathTTs() {
					return getPathTTs;
				}

				@Override
				public double[] getPathTYRebonds() {
					return getPathTYRebonds;
				}

				@Override
				public double[] getPathTZRebonds() {
					return getPathTZRebonds;
				}

				@Override
				public double[] getPathTTRebonds() {
					return getPathTTRebonds;
				}
			}

		}

		/**
		 * Probe frame read straight from XML; each getter parses its attribute on every call.
		 */
		public static class RepereSonde implements IRepereSonde {
			final Element root;
			
			public static IRepereSonde build(Element root) {
				if (root == null) {
					return null;
				}
				return new RepereSonde(root);
			}
			
			public RepereSonde(Element root) {
				this.root = root;
			}
			
			@Override
			public double getRotation() {
				return Double.parseDouble(root.getAttributeValue("rotation"));
			}

			@Override
			public double getOffsetScanningRef() {
				return Double.parseDouble(root.getAttributeValue("offsetScanningRef"));
			}

			@Override
			public double getOffsetIncrementRef() {
				return Double.parseDouble(root.getAttributeValue("offsetIncrementRef"));
			}

			@Override
			public double getOffsetZRef() {
				return Double.parseDouble(root.getAttributeValue("offsetZRef"));
			}
		}

		public static class ParametresGeneraux implements IParametresGeneraux {
			private final Element root;
			final List<IPorte> portes;

			/**
			 * Requires a DefPortes child; its Porte children become gates in document order.
			 */
			public static IParametresGeneraux build(Element root) {
				List<Element> elePortes = root.getChild("DefPortes").getChildren("Porte");
				List<IPorte> portes = new ArrayList<>();
				for (Element elem : elePortes) {
					portes.add(Porte.build(elem));
				}
				return new ParametresGeneraux(root, portes);
			}

			public ParametresGeneraux(Element root, List<IPorte> portes) {
				this.root = root;
				this.portes = portes;
			}

			@Override
			public double getGainBalayage() {
				return Double.parseDouble(root.getAttributeValue("gainBalayage"));
			}

			@Override
			public double getGainNumerique() {
				return Double.parseDouble(root.getAttributeValue("gainNumerique"));
			}

			@Override
			public int getTypeReglage() {
				return Integer.parseInt(root.getAttributeValue("typeReglage"));
			}

			@Override
			public double getTensionEmmission() {
				return Double.parseDouble(root.getAttributeValue("tensionEmmission"));
			}

			@Override
			public double getLargeurPulse() {
				return Double.parseDouble(root.getAttributeValue("largeurPulse"));
			}

			@Override
			public double getRetardNumerisation() {
				return Double.parseDouble(root.getAttributeValue("retardNumerisation"));
			}

			@Override
			public double getLongueurNumerisation() {
				return Double.parseDouble(root.getAttributeValue("longueurNumerisation"));
			}

			@Override
			public double getFrequenceNumReelle() {
				return Double.parseDouble(root.getAttributeValue("frequenceNumReelle"));
			}

			@Override
			public boolean getModeEnveloppe() {
				return Boolean.parseBoolean(root.getAttributeValue("modeEnveloppe"));
			}

			@Override
			public boolean getModeRedresse() {
				return Boolean.parseBoolean(root.getAttributeValue("modeRedresse"));
			}

			@Override
			public IPorte[] getPortes() {
				return portes.toArray(new IPorte[portes.size()]);
			}

			@Override
			public boolean getCompressionActif() {
				return Boolean.parseBoolean(root.getAttributeValue("compressionActif"));
			}

			@Override
			public int getTauxRedresse() {
				return Integer.parseInt(root.getAttributeValue("tauxRedresse"));
			}

			@Override
			public double getHauteurCouplant() {
				return Double.parseDouble(root.getAttributeValue("hauteurCouplant"));
			}

			/**
			 * Requires a UsSpeed child; an absent waveSelectedL attribute parses as false.
			 */
			@Override
			public boolean getWaveSelectedL() {
				Element elem = root.getChild("UsSpeed");
				return Boolean.parseBoolean(elem.getAttributeValue("waveSelectedL"));
			}
		}

		/**
		 * Gate with its per-step arrays parsed at build time; an absent attribute gives an empty
		 * array, and an indexed getter on it then throws ArrayIndexOutOfBoundsException.
		 */
		public static class Porte implements IParametresGeneraux.IPorte {

			public static IParametresGeneraux.IPorte build(Element root) {
				double[] debuts = parseTabD(root.getAttributeValue("debut"));
				double[] largeurs = parseTabD(root.getAttributeValue("largeur"));
				double[] hauteurs = parseTabD(root.getAttributeValue("hauteur"));
				boolean[] distanceModeHRs = parseTabB(root.getAttributeValue("distanceModeHR"));
				return new Porte(root, debuts, largeurs, hauteurs, distanceModeHRs);
			}

			final Element root;
			final double[] debuts;
			final double[] largeurs;
			final double[] hauteurs;
			final boolean[] distanceModeHRs;

			public Porte(Element root, double[] debuts, double[] largeurs, double[] hauteurs, boolean[] distanceModeHRs) {
				this.root = root;
				this.debuts = debuts;
				this.largeurs = largeurs;
				this.hauteurs = hauteurs;
				this.distanceModeHRs = distanceModeHRs;
			}

			@Override
			public int getSynchroStart() {
				return Integer.parseInt(root.getAttributeValue("synchroStart"));
			}

			@Override
			public int getMode() {
				return Integer.parseInt(root.getAttributeValue("mode"));
			}
			
			@Override
			public String getNom() {
				return root.getAttributeValue("nom");
			}

			@Override
			public double getHauteurs(int index) {
				return hauteurs[index];
			}

			@Override
			public double getDebuts(int index) {
				return debuts[index];
			}

			@Override
			public double getLargeurs(int index) {
				return largeurs[index];
			}

			@Override
			public boolean getSaveAD() {
				return Boolean.parseBoolean(root.getAttributeValue("saveAD"));
			}

			@Override
			public boolean getSaveAscan() {
				return Boolean.parseBoolean(root.getAttributeValue("saveAscan"));
			}

			@Override
			public int getIndex() {
				return Integer.parseInt(root.getAttributeValue("index"));
			}

			@Override
			public boolean getSaveVoiesElem() {
				return Boolean.parseBoolean(root.getAttributeValue("saveVoiesElem"));
			}

			@Override
			public int getNbEcho() {
				return Integer.parseInt(root.getAttributeValue("nbEcho"));
			}

			@Override
			public boolean getSaveTfm() {
				return Boolean.parseBoolean(root.getAttributeValue("saveTfm"));
			}

			@Override
			public int getDistanceModeHRsLength() {
				return distanceModeHRs.length;
			}

			/**
			 * mode is an array index, and values beyond getDistanceModeHRsLength() - 1 throw.
			 */
			@Override
			public boolean getDistanceModeHRs(int mode) {
				return distanceModeHRs[mode];
			}
		}
	}

	public static class ParametresMecanique implements IParametresMecanique {

		/**
		 * Trajectories and coders are wrapped in document order; each wrapper parses its
		 * attributes on every call.
		 */
		public static IParametresMecanique build(Element root) {
			List<Element> trajs = root.getChildren("Trajectoire");
			List<Element> cds = root.getChildren("Coder");
			List<ITrajectoire> trajectoires = new ArrayList<>();
			for (Element elem : trajs) {
				trajectoires.add(new Trajectoire(elem));
			}
			List<ICoder> coders = new ArrayList<>();
			for (Element elem : cds) {
				coders.add(new Coder(elem));
			}
			return new ParametresMecanique(root, trajectoires, coders);
		}

		private final List<ITrajectoire> trajectoires;
		private final List<ICoder> coders;
		private final Element root;

		public ParametresMecanique(Element root, List<ITrajectoire> trajectoires, List<ICoder> coders) {
			this.root = root;
			this.trajectoires = trajectoires;
			this.coders = coders;
		}

		@Override
		public int getCodersLength() {
			return coders.size();
		}

		/**
		 * Uses the 0-based list position; updateOffsetSonde passes the scenario's trajPrimaire and
		 * trajSecondaire values as these positions.
		 */
		@Override
		public ITrajectoire getTrajectoires(int index) {
			return trajectoires.get(index);
		}

		@Override
		public String getRobotDescription() {
			return root.getAttributeValue("robotDescription");
		}

		public static class Trajectoire implements ITrajectoire {

			private final Element root;

			public Trajectoire(Element root) {
				this.root = root;
			}

			@Override
			public String getAxe() {
				return root.getAttributeValue("axe");
			}

			@Override
			public double getFin() {
				return Double.parseDouble(root.getAttributeValue("fin"));
			}

			@Override
			public double getDebut() {
				return Double.parseDouble(root.getAttributeValue("debut"));
			}

			@Override
			public double getPas() {
				return Double.parseDouble(root.getAttributeValue("pas"));
			}
		}

		public static class Coder implements ICoder {

			private final Element root;

			public Coder(Element root) {
				this.root = root;
			}

			@Override
			public String getName() {
				return root.getAttributeValue("name");
			}

			@Override
			public double getResolution() {
				return Double.parseDouble(root.getAttributeValue("resolution"));
			}
		}

		@Override
		public ICoder[] getCoders() {
			return coders.toArray(new ICoder[coders.size()]);
		}

	}

	/**
	 * Acquisition settings: device fields are parsed once in the constructor and default to 0 when
	 * absent, and build overwrites them through the setters when it derives frames.
	 */
	public static class Acquisition implements IAcquisition {

		private final Element root;
		private final Element eleScenario;
		private final Element eleResAcq;
		private int deviceType;
		private int nbVoies;
		private int deviceSerial;

		public static Acquisition build(Element eleAcquisition) {
			return new Acquisition(eleAcquisition, eleAcquisition.getChild("Scenario"), eleAcquisition.getChild("ResultatAcquisition"));
		}

		public Acquisition(Element eleAcquisition, Element eleScenario, Element eleResAcq) {
			this.root = eleAcquisition;
			this.eleScenario = eleScenario;
			this.eleResAcq = eleResAcq;
			String device = root.getAttributeValue("deviceType");
			if (device != null) {
				deviceType = Integer.parseInt(device);
			}
			String nbVoiesStr = root.getAttributeValue("deviceNbVoies");
			if (nbVoiesStr != null) {
				nbVoies = Integer.parseInt(nbVoiesStr);
			}
			String deviceSerialStr = root.getAttributeValue("deviceSerial");
			if (deviceSerialStr != null) {
				deviceSerial = Integer.parseInt(deviceSerialStr);
			}
		}

		/**
		 * Requires a Scenario child; Integer.parseInt throws NumberFormatException when
		 * trajPrimaire is absent.
		 */
		@Override
		public int getTrajPrimaire() {
			return Integer.parseInt(eleScenario.getAttributeValue("trajPrimaire"));
		}

		@Override
		public int getTrajSecondaire() {
			return Integer.parseInt(eleScenario.getAttributeValue("trajSecondaire"));
		}

		/**
		 * Boolean.parseBoolean gives false for an absent attribute, so no secondary trajectory is
		 * assumed.
		 */
		@Override
		public boolean getHasTrajSecondaire() {
			return Boolean.parseBoolean(eleScenario.getAttributeValue("hasTrajSecondaire"));
		}

		@Override
		public int getDeviceSerial() {
			return deviceSerial;
		}
		public void setDeviceSerial(int deviceSerial) {
			this.deviceSerial = deviceSerial;
		}

		public void setDeviceType(int deviceType) {
			this.deviceType = deviceType;
		}

		@Override
		public int getDeviceType() {
			return deviceType;
		}
		@Override
		public int getDeviceNbVoies() {
			return nbVoies;
		}
		public void setNbVoies(int nbVoies) {
			this.nbVoies = nbVoies;
		}

		@Override
		public double getOffsetColonne() {
			// Requires a ResultatAcquisition child and an offsetColonne attribute, else it throws.
			return Double.parseDouble(eleResAcq.getAttributeValue("offsetColonne"));
		}

		@Override
		public double getOffsetLigne() {
			return Double.parseDouble(eleResAcq.getAttributeValue("offsetLigne"));
		}
	}

	public static class Controle implements IControle {

		/**
		 * Stage and piece frames are null when their children are absent; build treats a null
		 * piece frame as the signal to derive all frames.
		 */
		public static Controle build(Element root) {
			IReperePlatine reperePlatine = ReperePlatine.build(root.getChild("ReperePlatine"));
			IReperePiece reperePiece = ReperePiece.build(root.getChild("ReperePiece"));
			
			
			// The attribute holds an enum constant name such as AXE_X, and an absent one is read
			// as AXE_UNDEF. An unknown name makes valueOf throw IllegalArgumentException.
			String value = root.getAttributeValue("scanningOrientation");
			if (value == null) {
				value = ScOrientation.AXE_UNDEF.toString();
			}
			ScOrientation scOrientation = ScOrientation.valueOf(value);
			if (scOrientation == null) {
				throw new UnsupportedOperationException("getScanningOrientation");
			}
			// Stored as an ordinal: AXE_UNDEF 0, AXE_X 1, AXE_Y 2, AXE_THETA 3.
			int scanningOrientation = scOrientation.ordinal();
			return new Controle(root, scanningOrientation, reperePlatine, reperePiece);
		}
		
		private final Element root;
		private IReperePlatine reperePlatine;
		private IReperePiece reperePiece;
		int scanningOrientation;

		public Controle(Element root, int scanningOrientation, IReperePlatine reperePlatine, IReperePiece reperePiece) {
			this.root = root;
			this.reperePlatine = reperePlatine;
			this.reperePiece = reperePiece;
			this.scanningOrientation = scanningOrientation;
		}
		
		/**
		 * The declaration order fixes the ordinals stored in scanningOrientation, so reordering
		 * the constants changes their meaning.
		 */
		public enum ScOrientation { AXE_UNDEF, AXE_X, AXE_Y, AXE_THETA}
		public void setReperePiece(IReperePiece reperePiece ) { this.reperePiece = reperePiece; }
		
		@Override
		public IReperePiece getReperePiece() {
			return reperePiece;
		}
		
		public void setReperePlatine(IReperePlatine reperePlatine) { this.reperePlatine = reperePlatine; } 
		
		@Override
		public IReperePlatine getReperePlatine() {
			return reperePlatine;
		}

		public void setScanningOrientation(int scanningOrientation) { this.scanningOrientation = scanningOrientation; }
		
		@Override
		public int getScanningOrientation() {
			return scanningOrientation;
		}

		@Override
		public int getIndiceMechanicalReferenceColonne() {
			return Integer.parseInt(root.getAttributeValue("indiceMechanicalReferenceColonne"));
		}

		@Override
		public double getOffsetCartoColonne() {
			return Double.parseDouble(root.getAttributeValue("offsetCartoColonne"));
		}

		@Override
		public double getOffsetCartoLigne() {
			return Double.parseDouble(root.getAttributeValue("offsetCartoLigne"));
		}
		
		/**
		 * Maps the dynamicAmplitude text to a constant; getDynamicAmplitude returns its ordinal,
		 * so "400" gives 2.
		 */
		public enum DynamicAmplitude { v100("100"), v200("200"), v400("400"), v800("800");
			private final String value;
	
			DynamicAmplitude(String value) {
				this.value = value;
			}
	
			/**
			 * Linear search on the exact text; null or an unmatched value gives null.
			 */
			public static DynamicAmplitude findDynamicAmplitude(String lookFor) {
				if (lookFor == null) {
					return null;
				}
				for (DynamicAmplitude da : DynamicAmplitude.values()) {
					if (da.value.equals(lookFor)) {
						return da;
					}
				}
				return null;
			}
		}
		@Override
		public int getDynamicAmplitude() {
			String value = root.getAttributeValue("dynamicAmplitude");
			DynamicAmplitude dynamiqueAmplitude = DynamicAmplitude.findDynamicAmplitude(value);
			// An absent or unlisted amplitude throws UnsupportedOperationException.
			if (dynamiqueAmplitude == null) {
				throw new UnsupportedOperationException("getDynamicAmplitude");
			}
			return dynamiqueAmplitude.ordinal();
		}

		public static class ReperePlatine implements IControle.IReperePlatine {
			public static IControle.IReperePlatine build(Element root) {
				if (root == null) {
					return null;
				}
				return new ReperePlatine(root);
			}

			private final Element root;

			public ReperePlatine(Element root) {
				this.root = root;
			}

			@Override
			public double getOffsetScanning() {
				return Double.parseDouble(root.getAttributeValue("offsetScanning"));
			}

			@Override
			public double getOffsetIncrement() {
				return Double.parseDouble(root.getAttributeValue("offsetIncrement"));
			}
		}
		
		public static class ReperePiece implements IControle.IReperePiece {

			public static IControle.IReperePiece build(Element root) {
				if (root == null) {
					return null;
				}
				return new ReperePiece(root);
			}

			private final Element root;

			public ReperePiece(Element root) {
				this.root = root;
			}

			/**
			 * Order fixes the ordinals that both this class and ReperePieceCoherency report.
			 */
			public enum TypeOrigine {
				BORDER, BORDER_REVERSE, CENTER, CENTER_REVERSE, CORNER, CORNER_REVERSE, CUSTOM
			};
			public enum TypeCoord { CARTESIEN, CYLINDRIQUE, CYLINDRIQUE_Z }

			@Override
			public int getTypeOrigine() {
				String value = root.getAttributeValue("typeOrigine");
				// Enum.valueOf throws NullPointerException for an absent attribute and
				// IllegalArgumentException for an unknown name.
				ReperePiece.TypeOrigine typeOrigine = ReperePiece.TypeOrigine.valueOf(value);
				if (typeOrigine == null) {
					throw new UnsupportedOperationException("getTypeOrigine");
				}
				return typeOrigine.ordinal();
			}

			@Override
			public int getTypeCoord() {
				String value = root.getAttributeValue("typeCoord");
				ReperePiece.TypeCoord typeCoord = ReperePiece.TypeCoord.valueOf(value);
				if (typeCoord == null) {
					throw new UnsupportedOperationException("getTypeCoord");
				}
				return typeCoord.ordinal();
			}

			@Override
			public double getOffsetX() {
				return Double.parseDouble(root.getAttributeValue("offsetX"));
			}
			
			@Override
			public double getOffsetR() {
				return Double.parseDouble(root.getAttributeValue("offsetR"));
			}

			@Override
			public double getOffsetY() {
				return Double.parseDouble(root.getAttributeValue("offsetY"));
			}

			@Override
			public double getOffsetZ() {
				return Double.parseDouble(root.getAttributeValue("offsetZ"));
			}
			
			@Override
			public double getRayonPiece() {
				return Double.parseDouble(root.getAttributeValue("rayonPiece"));
			}

			@Override
			public double getOffsetTheta() {
				return Double.parseDouble(root.getAttributeValue("offsetTheta"));
			}

			@Override
			public boolean getReverseX() {
				return Boolean.parseBoolean(root.getAttributeValue("reverseX"));
			}

			@Override
			public boolean getReverseY() {
				return Boolean.parseBoolean(root.getAttributeValue("reverseY"));
			}

			@Override
			public int getCoeffYDefault() {
				return Integer.parseInt(root.getAttributeValue("coeffYDefault"));
			}

			@Override
			public int getCoeffXDefault() {
				return Integer.parseInt(root.getAttributeValue("coeffXDefault"));
			}
		}
	}

	/**
	 * Splits on ';' and parses each token, so "1.5;2;-3" gives {1.5, 2.0, -3.0}. An absent
	 * attribute gives null, which substractOffset skips.
	 */
	public static double[] parseRayPathTabD(String array) {
		if (array == null) {
			return null;
		}
		String[] vals = array.split(";");
		double[] tab = new double[vals.length];
		for(int i =0; i< tab.length;i++) {
			tab[i] = Double.parseDouble(vals[i]);
		}
		return tab;
	}

	/**
	 * Same parsing as parseRayPathTabD, except an absent attribute gives an empty array instead of
	 * null.
	 */
	public static double[] parseTabD(String array) {
		if (array == null) {
			return new double[0];
		}
		String[] vals = array.split(";");
		double[] tab = new double[vals.length];
		for(int i =0; i< tab.length;i++) {
			tab[i] = Double.parseDouble(vals[i]);
		}
		return tab;
	}

	/**
	 * Integer tokens separated by ';'; a non-integer token throws NumberFormatException.
	 */
	public static int[] parseTabI(String array) {
		if (array == null) {
			return new int[0];
		}
		String[] vals = array.split(";");
		int[] tab = new int[vals.length];
		for(int i =0; i< tab.length;i++) {
			tab[i] = Integer.parseInt(vals[i]);
		}
		return tab;
	}
	
	/**
	 * Each token is true only when it equals "true" ignoring case; any other token gives false.
	 */
	public static boolean[] parseTabB(String array) {
		if (array == null) {
			return new boolean[0];
		}
		String[] vals = array.split(";");
		boolean[] tab = new boolean[vals.length];
		for(int i = 0; i < tab.length;i++) {
			tab[i] = Boolean.parseBoolean(vals[i]);
		}
		return tab;
	}
}
