import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Convertisseur de fichier obj - b3d
 * Ceci est un convertisseur très simpliste et ne supporte
 * que fort peu les advanced features de obj. Les fichiers mtl
 * ne sont aussi que très etronqué dans l'export d'information.   
 * 
 */
public class Converter {

	/**
	 * Lance le convertisseur. Le premier paramètre passe (s'il est 
	 * présent) est considéré comme le nom de fichier du fichier obj
	 * à convertir ; si aucun paramètre n'est passé, converti tous
	 * les fichiers .obj dans le dossier courant.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			File dir = new File(".");
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("obj");
				}
			};
			File [] files = dir.listFiles(filter);

			// Each match loses its last four characters, the ".obj" suffix, because convertFile
			// appends the extensions itself.
			for (int i = 0; i < files.length; i++)
				convertFile(files[i].getName().substring(
						0, files[i].getName().length() - 4));
				
		} else
			convertFile(args[0]);
	}

	/**
	 * Converti un fichier obj en b3d
	 * @param name : le nom du fichier, sans suffixe obj
	 */
	public static void convertFile (String name) {
		// Buffers de lecture/écriture
		BufferedReader resourceReader = null;
		FileOutputStream fw = null;
		try {
			resourceReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(name + ".obj")));
			fw = new FileOutputStream(name + ".b3d");
			
			// structures
			ArrayList<Double> vertices       = new ArrayList<Double> (),
			                  normals        = new ArrayList<Double> (),
			                  texture_coords = new ArrayList<Double> ();
			ArrayList<Integer> indices_v = new ArrayList<Integer>(),
			                   indices_n = new ArrayList<Integer>(),
			                   indices_t = new ArrayList<Integer>();
            // The bounds start at plus or minus 100000 and narrow with each vertex; with no vertex
            // these starting values are written as they are.
            Point3D vertexMin = new Point3D(100000f, 100000f, 100000f);
            Point3D vertexMax = new Point3D(-100000f, -100000f, -100000f);
      
			// Chaines de caractères de lecture
			String    readline;
			ByteBuffer verts, norms, texts;
			      
			// Lecture du fichier
			while ((readline = resourceReader.readLine()) != null) {
				// Repeated spaces count as one. v and vt values are read right after the tag, so a
				// vertex colour or a w that follows them is ignored; vn and f values are read from
				// the end of the line, and only the last tokens count.
				String[] line = readline.split(" +");
				
				if (line[0].equals("v")) {
					// Récupération des vertices
					Double x = new Double(line[1]);
					vertices.add(x);
					Double y = new Double(line[2]);
					vertices.add(y);
					Double z = new Double(line[3]);
					vertices.add(z);
					// Récupération du maxi et du mini 
					if (x.floatValue() > vertexMax.x) vertexMax.x = x.floatValue();
					if (y.floatValue() > vertexMax.y) vertexMax.y = y.floatValue();
					if (z.floatValue() > vertexMax.z) vertexMax.z = z.floatValue();
					if (x.floatValue() < vertexMin.x) vertexMin.x = x.floatValue();
					if (y.floatValue() < vertexMin.y) vertexMin.y = y.floatValue();
					if (z.floatValue() < vertexMin.z) vertexMin.z = z.floatValue();
				} else if (line[0].equals("vn")) {
					// Récupération des normales
					normals.add(new Double(line[line.length - 3]));
					normals.add(new Double(line[line.length - 2]));
					normals.add(new Double(line[line.length - 1]));
				} else if (line[0].equals("vt")) {
					// Récupération des coordonnées de textures
					texture_coords.add(new Double(line[1]));
					// The v coordinate is flipped, so 0.25 becomes 0.75.
					texture_coords.add(new Double(1 - Float.valueOf(
							line[2]).floatValue()));
				} else if (line[0].equals("f")) {
					// Récupération des coordonnées de textures +
					// association avec les normals et les vertices
					// face qui doit donc contenir 3 triplets..
					String[] pack1 = line[line.length - 3].split("/"), 
					         pack2 = line[line.length - 2].split("/"), 
					         pack3 = line[line.length - 1].split("/");

					// OBJ indices start at 1. Storing them from 0 lets vertex i be found at i*3 in
					// the flat list.
					indices_v.add(Integer.valueOf(pack1[0]).intValue() -1);
					indices_v.add(Integer.valueOf(pack2[0]).intValue() -1);
					indices_v.add(Integer.valueOf(pack3[0]).intValue() -1);

					// Only the first corner's slash count decides whether texture and normal
					// indices are read, and the other two corners must match it; an empty texture
					// slot (1//1) gives normals alone. Every face yields exactly three corners; on a
					// longer face these are the last three.
					if (pack1.length >= 2) {
						if (!pack1[1].isEmpty()) {
							indices_t.add(Integer.valueOf(pack1[1]).intValue() -1);
							indices_t.add(Integer.valueOf(pack2[1]).intValue() -1);
							indices_t.add(Integer.valueOf(pack3[1]).intValue() -1);
						}
						
						if (pack1.length >= 3) {
							indices_n.add(Integer.valueOf(pack1[2]).intValue() -1);
							indices_n.add(Integer.valueOf(pack2[2]).intValue() -1);
							indices_n.add(Integer.valueOf(pack3[2]).intValue() -1);
						}
					
					}
				}
			}

			// initialisatio des buffers d'écriture
			verts = ByteBuffer.allocate(indices_v.size() * 4 * 3);
			// With native order, the byte order of the file follows the machine that converts it,
			// and the reader must use the same order.
			verts.order(ByteOrder.nativeOrder());
			norms = ByteBuffer.allocate(indices_n.size() * 4 * 3);
			norms.order(ByteOrder.nativeOrder());
			texts = ByteBuffer.allocate(indices_t.size() * 4 * 2);
			texts.order(ByteOrder.nativeOrder());
			
			// Pour chaque vertice :
			// on catapulte dans le buffer les valeurs INT de
			// virgule fixe coresspondante.
			//
			// il est à noter que l'on travaille ici avec une 
			// virgule 16.16 donc bit de poid fort signé, puis 
			// 15 bits de partie entière et 16 bits pour la partie
			// décimale.
			if (vertices.size() > 0) {
				Iterator<Integer> vert_it = indices_v.iterator();
				int next = -1;
				while (vert_it.hasNext()) {
					next = vert_it.next().intValue() * 3;
					// This is 16.16 fixed point, so 1.5 becomes 98304. The cast truncates toward
					// zero, and values of 32768 or more clamp to Integer.MAX_VALUE.
					verts.putInt((int) (vertices.get(next).floatValue() * 65536));
					verts.putInt((int) (vertices.get(next + 1).floatValue() * 65536));
					verts.putInt((int) (vertices.get(next + 2).floatValue() * 65536));
				}
			}
			// écriture des vertices dans le buffer de sortie
			// Ecriture du marqueur + nombres de sommets + buffers
			fw.write("vert".getBytes());
			// The count is padded to four characters. Above 9999 it takes more characters and
			// shifts everything after it.
			fw.write(String.format("%4d", indices_v.size()).getBytes());
			verts.position(0);
			// array() returns the whole backing array, which the loop fills exactly. Without
			// vertices the buffer stays all zeros.
			fw.write(verts.array());
			
			// Même procédé pour la normales..
			if (normals.size() > 0) {
				Iterator<Integer> norm_it = indices_n.iterator();
				int next = -1;
				while (norm_it.hasNext()) {
					next = norm_it.next().intValue() * 3;
					norms.putInt((int) (normals.get(next).floatValue() * 65536));
					norms.putInt((int) (normals.get(next + 1).floatValue() * 65536));
					norms.putInt((int) (normals.get(next + 2).floatValue() * 65536));
				}
			}
			fw.write("norm".getBytes());
			fw.write(String.format("%4d", indices_n.size()).getBytes());
			norms.position(0);
			fw.write(norms.array());
			// Et pour les coordonnées de textures.
			if (texture_coords.size() > 0) {
				Iterator<Integer> tex_it = indices_t.iterator();
				int next = -1;
				while (tex_it.hasNext()) {
					next = tex_it.next().intValue() * 2;
					texts.putInt((int) (texture_coords.get(next).floatValue() * 65536));
					texts.putInt((int) (texture_coords.get(next + 1).floatValue() * 65536));
				}
			}
			fw.write("text".getBytes());
			fw.write(String.format("%4d", indices_t.size()).getBytes());
			texts.position(0);
			fw.write(texts.array());
			// C'est terminé..
			resourceReader.close();
			
			// On écrit min et max, pour le modele.
			ByteBuffer vertBounds = ByteBuffer.allocate(24);
			vertBounds.order(ByteOrder.nativeOrder());
			vertBounds.putFloat(vertexMin.x);
			vertBounds.putFloat(vertexMin.y);
			vertBounds.putFloat(vertexMin.z);
			vertBounds.putFloat(vertexMax.x);
			vertBounds.putFloat(vertexMax.y);
			vertBounds.putFloat(vertexMax.z);
			vertBounds.position(0);
			// on écrit le tout
			fw.write("minm".getBytes());
			fw.write(vertBounds.array());

			// le fichier mtl définit ka, kd ks et Tr,
			// écrits en texte avec deux décimales.
			// note : aucun calcul n'est effectué ici, les 
			// vecteurs sont donc toujours simplement placés
			// en mémoire tels quels (ie. pas de normalisation des
			// normales, pas de vérification sur les intervales 
			// des composantes..)			
			if ((new File(name + ".mtl")).exists()) {
				resourceReader = new BufferedReader(
						new InputStreamReader(new FileInputStream(name + ".mtl")));

				while ((readline = resourceReader.readLine()) != null) {
					StringTokenizer tok = new StringTokenizer(readline," ");
					
					// lignes vides ignorées
					if (!tok.hasMoreTokens())
						continue;
					String firstToken = tok.nextToken();
					// donc on archive l'ambiante 
					if (firstToken.trim().equals("Ka")) {
						float [] ambient = new float [4];
						ambient[0] = (new Float(tok.nextToken())).floatValue();
						ambient[1] = (new Float(tok.nextToken())).floatValue();
						ambient[2] = (new Float(tok.nextToken())).floatValue(); 
						fw.write(("  Ka" + 
									String.format("%4.2f", ambient[0]) +
									String.format("%4.2f", ambient[1]) +
									String.format("%4.2f", ambient[2]) 
								 ).getBytes());
					// peuch diffuse
					} else if (firstToken.equals("Kd")) {
						float [] diffuse = new float [4];
						diffuse[0] = (new Float(tok.nextToken())).floatValue();
						diffuse[1] = (new Float(tok.nextToken())).floatValue();
						diffuse[2] = (new Float(tok.nextToken())).floatValue();
						fw.write(("  Kd" + 
									String.format("%4.2f", diffuse[0]) +
									String.format("%4.2f", diffuse[1]) +
									String.format("%4.2f", diffuse[2]) 
								 ).getBytes());
					// spéculaire aussi..
					} else if (firstToken.equals("Ks")) {
						float [] specular = new float [4];
						specular[0] = (new Float(tok.nextToken())).floatValue();
						specular[1] = (new Float(tok.nextToken())).floatValue();
						specular[2] = (new Float(tok.nextToken())).floatValue();
						fw.write(("  Ks" + 
									String.format("%4.2f", specular[0]) +
									String.format("%4.2f", specular[1]) +
									String.format("%4.2f", specular[2]) 
								 ).getBytes());
					// pour l'alpha..
					} else if (firstToken.equals("d") ||
							firstToken.equals("Tr")) {
						float alpha = (new Float(tok.nextToken())).floatValue(); 
						fw.write(("  Tr" + 
									String.format("%4.2f", alpha) 
								 ).getBytes());
					}
				}
				resourceReader.close();
				// le fichier mtl est supprimé après conversion
				(new File(name + ".mtl")).delete();
			} else {
				// Without an mtl file, only an ambient value of 0.6 is written.
				fw.write(("  Ka" + 
						String.format("%4.2f", 0.6f) +
						String.format("%4.2f", 0.6f) +
						String.format("%4.2f", 0.6f) 
					 ).getBytes());
			}

			// marqueur de fin
			fw.write(" FIN".getBytes());
			// on ferme tout.
			fw.close();
			(new File(name + ".obj")).delete();
			
		} catch(IOException ex) {
			// Only IOException is caught. A malformed number or index throws out of convertFile
			// and stops the loop in main.
			System.out.println(ex.getMessage());
		} finally {
			// Fermeture des fichiers, même après une erreur.
			try {
				if (resourceReader != null) resourceReader.close();
				if (fw != null) fw.close();
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}
		}
	}
}
