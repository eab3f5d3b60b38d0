/*
 * Runs JavaScript with Rhino against a set of string variables. loadVariables opens a Context and
 * publishes each entry, then evaluate prepends PRELUDE, runs the script, reads every published
 * name plus document back as strings and exits the Context. Each evaluate therefore needs a fresh
 * loadVariables on the same thread first.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

//JavaScript用スクリプトインタプリタ
public class ScriptEvaluator {
  //統合環境をつくるためのJavaScriptコード
  static String PRELUDE = 
      "function JSDocument(){this.buf = '';}" +
      "\nJSDocument.prototype.write = function(s){this.buf += new String(s);}" +
      "\nJSDocument.prototype.writeln = function(s){this.buf += new String(s);this.buf += '\\n';}" +
      "\nJSDocument.prototype.toString = function(){return this.buf;}" +
      "\nvar document = new JSDocument();";

  //APIコンテキスト
  Context context;
  //スクリプトが利用できるスコープ
  Scriptable scope;
  //取得した変数リスト
  Vector names;

  //コンテキストを初期化する
  void initContext(){
    context = Context.enter();
    scope = context.initStandardObjects(null);
    names = new Vector();

    //変数リストに必須変数を登録する
    names.add("document");
  }

  //JavaScriptに対応した形に環境変数を整備する
  void loadVariables(Hashtable variables){
    initContext();
    Enumeration keys = variables.keys();
    while(keys.hasMoreElements()){
      String key = (String)keys.nextElement();
      // Each value is wrapped as a JavaScript String object, so + on it concatenates.
      scope.put(key, scope, Context.toObject((String)variables.get(key), scope));
      names.add(key);
    }
  }

  //JavaScriptコードを実行する
  Hashtable evaluate(String js){
    StringBuffer script = new StringBuffer(PRELUDE);
    script.append(js);

    //更新した変数を取得するための連想配列
    Hashtable updated = new Hashtable();

    try{
      //スクリプトを実行
      context.evaluateString(scope, script.toString(), "ScriptParser", 1, null);
      
      //戻り値をvariablesに上書きする
      int size = names.size();
      for(int i = 0; i < size; i++){
	Object o = scope.get((String)names.get(i), scope);
	if(o == Scriptable.NOT_FOUND){
	  System.out.println(names.get(i) + " is not defined.");
        }else{
	  // document comes back through its toString, i.e. everything written with write and writeln.
	  updated.put(names.get(i), Context.toString(o));
        }
      }

    }catch(JavaScriptException e){
      e.printStackTrace();
      System.exit(1);
    }finally{
      Context.exit();
    }

    return updated;
  }
}
