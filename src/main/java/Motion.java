/**
 * The keys of one object, light or camera, kept in the order of their frames.
 */
public class Motion
{
	public KeyFrame[] keys;
	public int numKeys;
	public int maxStep;

	public Motion(KeyFrame[] keys, int numKeys, int maxStep)
	{
		// the file may list the keys in any order
		this.keys = new KeyFrame[numKeys];
		for (int i=0; i<numKeys; i++)
		{
			int j = i;
			while (j>0 && this.keys[j-1].step > keys[i].step)
			{
				this.keys[j] = this.keys[j-1];
				j--;
			}
			this.keys[j] = keys[i];
		}
		this.numKeys = numKeys;
		this.maxStep = maxStep;
	}
}
