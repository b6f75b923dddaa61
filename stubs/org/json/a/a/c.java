/* Stand-in for the JSON parser under the name the app calls; hands on to json-simple's JSONParser, making objects as org.json.a.d. */
package org.json.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.a.d;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class c {
   public Object a(String text) throws ParseException {
      return new JSONParser().parse(text, new ContainerFactory() {
         public Map createObjectContainer() {
            return new d();
         }

         public List creatArrayContainer() {
            return new ArrayList();
         }
      });
   }
}
