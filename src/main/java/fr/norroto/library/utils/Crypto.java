package fr.norroto.library.utils;

import java.util.Random;

public class Crypto 
{
	/**
	 * cryptage d'un mtch
	 * @param sTxt: txt  crypter
	 * @return: le txt crypt
	 */
	public static String XEncode(String sTxt) {
		StringBuffer sOut = new StringBuffer();
		// Un masque alatoire
		Random rand = new Random();
		int nMask = rand.nextInt(255) + 1;
		sOut.append((char)((nMask / 16) + 97)).append((char)((nMask % 16) + 99));
		// On parcout tout le txt pour le crypter
		for(int i = 0; i < sTxt.length(); i++) {
			// On rcupre le caractre
			int nCar = sTxt.charAt(i);
			// On mtch
			nCar = nCar ^ nMask;
			// On ajoute le lettre dans le buffer
			sOut.append((char)((nCar / 16) + 97)).append((char)((nCar % 16) + 99));			
			// On modifie le mask
			nMask = (nMask + 3) % 255;
		}		
		return sOut.toString();
	}	
	
	/**
	 * Dcryptage d'un mtch
	 * @param sTxt: txt  dcrypter
	 * @param sOut: recoit le txt dcrypt
	 * @return: true si le dcryptage a reussi
	 */
	public static boolean XDecode(String sTxt, StringBuffer sOut) {
		// On vrifie si on peut
		if((sTxt.length() < 2) || (sTxt.length() % 2 == 1)) {
			return false;
		}
		
		// On vrifie le txt
		for(int i = 0; i < sTxt.length(); i += 2) {
			// On vrifie
			if(( sTxt.charAt(i) < 'a' ) || (sTxt.charAt(i) > 'p') || (sTxt.charAt(i + 1) < 'c') || (sTxt.charAt(i + 1) > 'r')) {
				return false;
			}
		}
		// On utilise le mask
		int nMask = ((sTxt.charAt(0) - 97) * 16 + sTxt.charAt(1) - 99);
		// Clear du buffer
		sOut.setLength(0);
		// On parcout tout le txt pour le dcrypter
		for(int i = 2; i < sTxt.length(); i += 2) {
			// On Dmtch
			sOut.append((char)(((sTxt.charAt(i) - 97) * 16 + sTxt.charAt(i + 1) - 99) ^ nMask));	
			// On modifie le mask
			nMask = (nMask + 3) % 255;
		}
		return true;
	}
}
