/*
 * Shows a Save As dialog where the user browses directories and types a file name, then passes the
 * chosen absolute path to a Result callback. show inflates the layout, binds a DirAdapter over the
 * shared fileEntries list and selects the start directory. Each list click goes through
 * onItemClick to onSelectionChanged, which relists a directory through listDirs or, for a file,
 * fills in the name field. The path is built from the directory label and the name field when OK
 * is pressed, so those two views, not currentFileSelection, decide the result.
 */
package ElviLin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Mirenix.LoggingConst;
import com.Mirenix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SaveFileDialog implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener
{
  /**
   * Backing list of the DirAdapter. listDirs changes it in place and then notifies the adapter, so
   * it must not be swapped for a new list.
   */
  List<File> fileEntries = new ArrayList<File>();
  ListView fileList;
  File currentFileSelection;
  Context context;

  Result resultCallback = null;
  TextView dirText = null;
  TextView fileNameText = null;
  Button okButton = null;

  public SaveFileDialog(Context context)
  {
    this.context = context;
  }

  private void listDirs()
  {
    fileEntries.clear();
    // listFiles returns null when the selection is not a readable directory, which leaves only the
    // ".." entry, if there is one.
    File[] files = currentFileSelection.listFiles();

    if (currentFileSelection.getParent() != null)  //no parent for top level dir
      fileEntries.add(new File(".."));

    if (files != null)
    {
      for (File file : files)
      {
        // Hidden entries are dropped. Directories are listed only when writable, while plain files
        // are listed whether writable or not.
        if (!file.isHidden() && (!file.isDirectory() || file.canWrite()))
          fileEntries.add(file);
      }
    }

    // The order ignores case, so "Notes" and "apps" list as apps, Notes. The ".." placeholder is
    // sorted by its name along with the rest.
    Collections.sort(fileEntries, new Comparator<File>()
    {
      @Override
      public int compare(File lhs, File rhs)
      {
        return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
      }
    });

    ((DirAdapter) fileList.getAdapter()).notifyDataSetChanged();
  }

  private void onSelectionChanged(File file)
  {
    currentFileSelection = file;
    if (currentFileSelection.isDirectory())
    {
      dirText.setText(currentFileSelection.getPath());
      listDirs();
    }
    else
    {
      // Picking a file leaves fileEntries unchanged, so the list still shows the parent
      // directory's contents.
      dirText.setText(currentFileSelection.getParent());
      fileNameText.setText(currentFileSelection.getName());
    }
  }

  public void show(
          Result result,
          String filename,
          String startdirArg)
  {
    if(LoggingConst.LoggingEnabled)
      Log.d("com.Mirenix", "SaveFileDialog::show: Filename: " + filename);
    if(LoggingConst.LoggingEnabled)
      Log.d("com.Mirenix", "SaveFileDialog::show: startDirPath: " + startdirArg);
    this.resultCallback = result;
    final Dialog fileDialog = new Dialog(context);
    fileDialog.setTitle("Save As...");
    View dialogView = LayoutInflater.from(context).inflate(R.layout.save_file_dialog, null);
    dirText = (TextView) dialogView.findViewById(R.id.dirText);
    fileNameText = (TextView) dialogView.findViewById(R.id.fileNameText);
    okButton = (Button) dialogView.findViewById(R.id.okButton);
    fileList = (ListView) dialogView.findViewById(R.id.fileList);
    // The adapter must be set before onSelectionChanged runs below, because listDirs casts
    // fileList's adapter to DirAdapter.
    fileList.setAdapter(new DirAdapter(R.layout.save_file_row));

    fileNameText.setText(filename);

    // The watcher is registered after the initial setText, so it does not run for the starting
    // name. The OK handler checks the length again to cover that case.
    fileNameText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count)
      {
        okButton.setEnabled(text.length() > 0);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
      }
    });

    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (resultCallback != null && fileNameText.getText().length() > 0)
        {
          File selectedFile = new File(dirText.getText().toString(), fileNameText.getText().toString());

          // If the callback has not created the file, setReadable below returns false and changes
          // nothing.
          resultCallback.onSelection(selectedFile.getAbsolutePath());

          // Makes the file the callback wrote readable by every app, not only by the owner.
          selectedFile.setReadable(true, false);

          fileDialog.dismiss();
        }
      }
    });

    Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (resultCallback != null)
        {
          resultCallback.onCancel();
        }
        fileDialog.dismiss();
      }
    });


    File startDir;

    // A null start directory falls back to the public Downloads directory. A non-null path is used
    // as given, even if it does not exist.
    if(startdirArg != null)
      startDir = new File(startdirArg);
    else
      startDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    if(LoggingConst.LoggingEnabled)
      Log.d("com.Mirenix", "SaveFileDialog::show: Startdir: " + startDir.getAbsolutePath());

    if(LoggingConst.LoggingEnabled)
      Log.d("com.Mirenix", "SaveFileDialog::show: Startdir exists?: " + String.valueOf(startDir.exists()));

    if(LoggingConst.LoggingEnabled)
      Log.d("com.Mirenix", "Default Download Dir: " + (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).getAbsolutePath());

    onSelectionChanged(startDir);

    fileDialog.setContentView(dialogView);
    fileList.setOnItemClickListener(this);

    fileDialog.show();
  }

  @Override
  public void onItemClick(AdapterView<?> listView, View view, int index, long id)
  {
    // Positions outside fileEntries are ignored.
    if (index >= 0 && index < fileEntries.size())
    {
      File file = fileEntries.get(index);
      // After a file was chosen, the listed directory is its parent, so ".." goes one more up.
      if (file.getName().equals(".."))
        file = (currentFileSelection.isDirectory() ? currentFileSelection : currentFileSelection.getParentFile()).getParentFile();
      onSelectionChanged(file);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
  }

  //Dialog Result Callback
  public interface Result
  {
    public void onSelection(String filePath);

    public void onCancel();
  }

  public class DirAdapter extends ArrayAdapter<File>
  {
    private LayoutInflater inflater = null;

    public DirAdapter(int fileRowResource)
    {
      super(context, fileRowResource, fileEntries);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // This cast requires the row layout's root to be a TextView. The text is set to the bare
      // name because File's default text is its full path.
      TextView row = (TextView) super.getView(position, convertView, parent);
      row.setText(getItem(position).getName());
      return row;
    }
  }
}
