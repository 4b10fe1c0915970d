/*
 * Holds short[] keys beside one values array; lookup returns that entire array when any key begins
 * with rowK then row, else null.
 */
package engine;

public class KeyValueTable {
	 private Object[] values;
	 private Object[] keys;
	
	 public KeyValueTable(Object[] keys, Object[] values)
     {
         this.keys = keys;
         this.values = values;
     }
	 
	public Object[] lookup(int rowK, int row) {
	  short[] k;
	   for(int i = 0;i<keys.length; i++)
       {
           k = (short[]) keys[i];
           if(k[0] == rowK && k[1] == row)
               return values;
       }

       return null;
     }
	 
}
