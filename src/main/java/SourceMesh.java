/**
 * Holds a float array together with blob and eye counts.
 */
public class SourceMesh {
   public float src[];
   public int numBlobs;
   public int numEyes;
   
   public SourceMesh(float src[], int numBlobs, int numEyes) {
      this.src = src;
      this.numEyes = numEyes;
      this.numBlobs = numBlobs;
   }
}
