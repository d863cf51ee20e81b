/*
 * Keeps the list of accounts that have logged in, as a text file in the app's private files
 * directory with one account per line. Saving reads the whole list, removes the account and puts
 * it first. Deleting reads the list, removes the account and rewrites the file. Reading skips
 * empty lines and treats a missing or unreadable file as an empty list, so the first save creates
 * the file.
 */
package com.briretix.student.lib.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class FileUtil {

    /**
     * 登录过的账号记录，每行一个，最近登录的在最前，不重复。
     */
    public static class LoginAccountRecord {

        private static File file(Context context) {
            return new File(context.getFilesDir(), "login_account_record");
        }

        public static ArrayList<String> readLoginAccountRecord(Context context) {
            ArrayList<String> list = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(file(context)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        list.add(line);
                    }
                }
            } catch (IOException e) {
                // 还没有记录
            }
            return list;
        }

        public static void saveLoginAccountRecord(Context context, String account) {
            ArrayList<String> list = readLoginAccountRecord(context);
            // remove(Object) drops only the first equal entry, which is enough because saves keep
            // entries unique; for example, saving a into [b, a, c] gives [a, b, c].
            list.remove(account);
            list.add(0, account);
            write(context, list);
        }

        public static void deleteLoginAccountRecord(Context context, String account) {
            ArrayList<String> list = readLoginAccountRecord(context);
            list.remove(account);
            write(context, list);
        }

        private static void write(Context context, ArrayList<String> list) {
            try (Writer writer = new FileWriter(file(context))) {
                for (String account : list) {
                    writer.write(account + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
