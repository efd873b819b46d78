package fr.norroto.library.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCloner {
	/**
	 * On a conserve la dfinition prive pour
	 * interdire l'instanciation directe d'un objet ObjectCloner.
	 * L'accs se fait via la mthode "deepCopy".
	 */
	private ObjectCloner ( ) {
		// crer un objet ObjectCloner n'est pas permis 
		// (pas besoin de constructeur explicite).
	}

	/**
	 * Retourne une copie profonde de l'objet pass en paramtre. La copie
	 * profonde est obtenue par srialisation des donnes de l'objet (en
	 * correspondance avec la notion de persistance des objets). En
	 * cas d'chec de la copie, la mthode retourne la valeur null.
	 * @param oldObj
	 * @return Une copie profonde (sous la forme d'un "Object") ou bien la
	 * valeur null en cas d'chec de la copie.
	 */
	static public Object deepCopy(Object oldObj) {
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		try {
			/*  
			 *  Une srialisation (niveau bas) des donnes de l'objet
			 *  vers un flot d'octets n'est pas une simple lecture ou
			 *  criture (autrement dit, il ne sagit pas de faire uniquement
			 *  un copier-coller) !!! En effet, la srialisation d'un objet
			 *  typ ncessite une dcomposition en briques de base (int, char,
			 *  etc.) et ncessite pour ces dernires de connatre non seulement
			 *  leur valeur mais aussi leur ordre.  
			 *  La mthode de la copie profonde consiste tout simplement 
			 *  sauvegarder le contenu de l'objet dans un "espace de stockage" 
			 *  suffisamment volumineux (ce qui est le cas par 
			 *  ByteArrayOutputStream).
			 */
			// Srialise un objet
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(oldObj);
			out.flush();

			// Dsrialise l'objet srialis
			ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
			in = new ObjectInputStream(bin);
			return in.readObject();
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
}
